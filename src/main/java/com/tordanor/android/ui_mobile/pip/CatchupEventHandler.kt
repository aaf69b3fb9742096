/*
 * Handles catchup model updates for the picture-in-picture view model: a start event caches the
 * programme list once and requests a URL for the selected programme and catchup, and a video event
 * is re-sent only while navigation is pending.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.catchup_core.entity.CatchupAction
import com.tordanor.android.catchup_core.entity.CatchupEvent
import com.tordanor.android.catchup_core.entity.CatchupModelValue

class CatchupEventHandler(val viewModel: MobilePipViewModel) {
    suspend operator fun invoke(newValue: CatchupModelValue) {
        val event = newValue.event
        if (event is CatchupEvent.StartEvent) {
            // Only the first start event fills the list; later ones keep it.
            if (viewModel.catchupList == null) {
                viewModel.catchupList = event.programList
            }
            viewModel.onAction(CatchupAction.RequestUrlByProgrammeAction(viewModel.selectedProgramme, viewModel.selectedCatchup))
        } else if (event is CommonEvent.VideoEvent && viewModel.isNeedNavigate) {
            viewModel.refreshEvent(CommonEvent.VideoEvent(event.playerItem))
            // Cleared so later video events are not re-sent.
            viewModel.isNeedNavigate = false
        }
    }
}
