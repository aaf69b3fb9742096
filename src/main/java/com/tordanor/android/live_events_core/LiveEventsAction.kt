package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.live_events.LiveEvent

sealed class LiveEventsAction : BaseAction() {
    object InitialAction : LiveEventsAction()

    data class SelectItemAction(val liveEvent: LiveEvent?) : LiveEventsAction()

    data class OnBackAction(val selectItem: LiveEvent?, val isWithNavigate: Boolean) : LiveEventsAction()

    /**
     * Reloads the list in the given state, e.g. with another status.
     */
    data class RefreshDataAction(val state: LiveEventsState) : LiveEventsAction()

    /**
     * newStackItem is pushed on the back stack when it is not already its top; null pops the top.
     */
    data class UpdateModelAction(
        val state: LiveEventsState,
        val selectItem: LiveEvent?,
        val newStackItem: NavigationItems?,
        val isWithNavigate: Boolean,
    ) : LiveEventsAction()

    /**
     * Switches the player to rewind (from initialRewindTime, in milliseconds, when given) or back to live.
     */
    data class SelectRewindMode(val isNeedActivateMode: Boolean, val initialRewindTime: Long?) : LiveEventsAction()

    data class RewindToAction(val time: Long) : LiveEventsAction()

    object SelectLiveMode : LiveEventsAction()

    data class RequestUrlForPip(val liveEvent: LiveEvent?) : LiveEventsAction()
}
