package com.tordanor.android.vod_core.tv_show

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_show.TvShow

/**
 * Turns an episode's URL result into what the TV-show screens show.
 */
interface TvShowResultStrategy {
    suspend fun manageUrlResult(result: DataResult<MediaUrl>, tvShow: TvShow)
}

/**
 * A URL goes to the player as a VideoEvent named after the selected episode when the URL is its, else after the
 * show; an error goes to the main frame.
 */
class DefaultTvShowResultStrategy(private val useCase: TvShowUseCase) : TvShowResultStrategy {
    override suspend fun manageUrlResult(result: DataResult<MediaUrl>, tvShow: TvShow) {
        if (result.requestStatus is RequestStatus.ERROR) {
            useCase.masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        val mediaUrl = result.data
        val episode = useCase.model.selectedEpisodeItem?.takeIf { it.id.toLong() == mediaUrl?.id }
        val playerItem = PlayerItem(
            videoName = episode?.name ?: tvShow.name ?: "",
            dataSourceName = "TvShows",
            mediaUrl = mediaUrl,
            dataId = mediaUrl?.id,
            type = MediaStatisticsType.TvSHOW,
            isTimeShifted = false,
            isNeedAutoPlay = true,
        )
        useCase.refreshEvent(CommonEvent.VideoEvent(playerItem))
    }
}
