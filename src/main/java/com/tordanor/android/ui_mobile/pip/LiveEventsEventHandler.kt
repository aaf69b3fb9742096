/*
 * Handles live-event model updates for the picture-in-picture view model: a start event requests a
 * URL for the selected live event, and a video event is passed to refreshEvent only while
 * isNeedNavigate is set.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.live_events_core.LiveEventsAction
import com.tordanor.android.live_events_core.LiveEventsEvent
import com.tordanor.android.live_events_core.LiveEventsModelValue

class LiveEventsEventHandler(private val viewModel: MobilePipViewModel) {
    suspend operator fun invoke(newValue: LiveEventsModelValue) {
        val event = newValue.event
        if (event is LiveEventsEvent.StartEvent) {
            viewModel.onAction(LiveEventsAction.RequestUrlForPip(viewModel.selectedLiveEvent))
        } else if (event is CommonEvent.VideoEvent && viewModel.isNeedNavigate) {
            viewModel.refreshEvent(CommonEvent.VideoEvent(event.playerItem))
            // Cleared so later video events are not re-sent.
            viewModel.isNeedNavigate = false
        }
    }
}
