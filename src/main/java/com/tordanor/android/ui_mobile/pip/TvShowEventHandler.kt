/*
 * Handles TV show model updates for the picture-in-picture view model: a start event requests the
 * selected episode's URL, and a video event is re-sent only while navigation is pending.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.vod_core.tv_show.entity.TvShowEvent
import com.tordanor.android.vod_core.tv_show.entity.TvShowModelValue

class TvShowEventHandler(private val viewModel: MobilePipViewModel) {
    suspend operator fun invoke(newValue: TvShowModelValue) {
        val event = newValue.event
        if (event is TvShowEvent.StartEvent) {
            // Season and episode ids are read null-safely, so a missing selection passes null for
            // that id.
            viewModel.onAction(TvShowAction.RequestTvShowEpisodeUrl(viewModel.selectedTvShow, viewModel.selectedTvShowSeason?.id, viewModel.selectedTvShowEpisode?.id))
        } else if (event is CommonEvent.VideoEvent && viewModel.isNeedNavigate) {
            viewModel.refreshEvent(CommonEvent.VideoEvent(event.playerItem))
            viewModel.isNeedNavigate = false
        }
    }
}
