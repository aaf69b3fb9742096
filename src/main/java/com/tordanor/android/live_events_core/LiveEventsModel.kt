package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus

/**
 * What live events show: the screen's state, the selected event and the back stack of the screens and
 * sections they were opened from. currentState is state under the name the navigation reads it by.
 */
class LiveEventsModel {
    var selectedItem: LiveEvent? = null
    var state: LiveEventsState = LiveEventsState.Main()

    val currentState: LiveEventsState
        get() = state

    /**
     * The status that was selected before a search, to restore on going back.
     */
    var previousSelectedStatus: LiveEventStatus? = null

    /**
     * Each pushed item with the event selected when it was pushed.
     */
    private val stack = ArrayList<Pair<NavigationItems, LiveEvent?>>()

    val previousGlobalState: NavigationItems?
        get() = stack.lastOrNull()?.first

    val previousActiveStateItem: LiveEvent?
        get() = stack.lastOrNull()?.second

    fun addPreviousGlobalState(item: NavigationItems) {
        stack.add(item to selectedItem)
    }

    fun removeStateLastFromStack() {
        stack.removeLastOrNull()
    }

    fun clearStateStack() {
        stack.clear()
    }

    /**
     * The live-events state of the screen nav, or null when nav is not a live-events screen.
     */
    fun getStateByNavAndDataType(
        nav: NavigationItems,
        type: SourceDataType,
        q: String,
        status: LiveEventStatus?,
    ): LiveEventsState? = when (nav) {
        NavigationItems.LIVE_EVENTS_MAIN -> LiveEventsState.Main(status, type, q)
        NavigationItems.LIVE_EVENTS_LIST -> LiveEventsState.EventList(status, type, q)
        NavigationItems.LIVE_EVENTS_SEARCH -> LiveEventsState.Search(type, q, status)
        NavigationItems.LIVE_EVENTS_PREVIEW -> LiveEventsState.Preview(status, type, q)
        else -> null
    }
}

/**
 * A live-events screen with the list it shows: its kind (type), search string (q) and status.
 */
sealed class LiveEventsState(val navItem: NavigationItems) {
    abstract val type: SourceDataType
    abstract val q: String
    abstract val eventStatus: LiveEventStatus?

    /**
     * The rows of categories; with a search string a phone also lists the matching events.
     */
    data class Main(
        override val eventStatus: LiveEventStatus? = LiveEventStatus.LIVE_SOON,
        override val type: SourceDataType = SourceDataType.DefaultType,
        override val q: String = "",
    ) : LiveEventsState(NavigationItems.LIVE_EVENTS_MAIN)

    data class EventList(
        override val eventStatus: LiveEventStatus?,
        override val type: SourceDataType,
        override val q: String,
    ) : LiveEventsState(NavigationItems.LIVE_EVENTS_LIST)

    data class Search(
        override val type: SourceDataType,
        override val q: String,
        override val eventStatus: LiveEventStatus?,
    ) : LiveEventsState(NavigationItems.LIVE_EVENTS_SEARCH)

    data class Preview(
        override val eventStatus: LiveEventStatus?,
        override val type: SourceDataType,
        override val q: String,
    ) : LiveEventsState(NavigationItems.LIVE_EVENTS_PREVIEW)
}
