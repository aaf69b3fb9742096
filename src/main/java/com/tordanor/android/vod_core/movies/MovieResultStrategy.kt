package com.tordanor.android.vod_core.movies

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.movie.Movie

/**
 * Turns a movie's URL result into what the movie screens show.
 */
interface MovieResultStrategy {
    suspend fun manageMovieUrl(result: DataResult<MediaUrl>, movie: Movie)
}

/**
 * A URL goes to the player as a VideoEvent named after the movie; an error goes to the main frame.
 */
class DefaultMovieResultStrategy(private val useCase: MoviesUseCase) : MovieResultStrategy {
    override suspend fun manageMovieUrl(result: DataResult<MediaUrl>, movie: Movie) {
        if (result.requestStatus is RequestStatus.ERROR) {
            useCase.masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        val playerItem = PlayerItem(
            videoName = movie.name ?: "",
            dataSourceName = "Movies",
            mediaUrl = result.data,
            dataId = result.data?.id,
            type = MediaStatisticsType.VOD,
            isTimeShifted = false,
            isNeedAutoPlay = true,
        )
        useCase.refreshEvent(CommonEvent.VideoEvent(playerItem))
    }
}
