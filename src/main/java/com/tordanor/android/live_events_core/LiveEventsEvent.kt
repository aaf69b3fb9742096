/*
 * Holds the events the live-events use case emits to its screens. LiveEventsModelValue pairs each
 * event with the model, so a collector reads the state and its trigger together.
 */
package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.live_events_core.entity.PlayerMode

sealed class LiveEventsEvent : Event {
    /**
     * The screen starts; its lists follow through the paging system.
     */
    object StartEvent : LiveEventsEvent()

    data class RefreshSelectedItemEvent(val liveEvent: LiveEvent?) : LiveEventsEvent()

    data class RefreshScreenEvent(val navItem: NavigationItems) : LiveEventsEvent()

    data class RefreshPlayerMode(val mode: PlayerMode) : LiveEventsEvent()
}

data class LiveEventsModelValue(val model: LiveEventsModel, val event: Event)
