/*
 * Handles movie model updates for the picture-in-picture view model: a start event requests a URL
 * for the selected movie, and a video event is re-sent only while navigation is pending.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.vod_core.movies.entity.MovieEvent
import com.tordanor.android.vod_core.movies.entity.MovieModelValue

class MovieEventHandler(private val viewModel: MobilePipViewModel) {

    suspend operator fun invoke(newValue: MovieModelValue) {
        val event = newValue.event
        if (event is MovieEvent.StartEvent) {
            // The id is read null-safely, so a null selection sends null for both arguments.
            viewModel.onAction(MovieAction.RequestUrlByMovieId(viewModel.selectedMovie, viewModel.selectedMovie?.id))
        } else if (event is CommonEvent.VideoEvent && viewModel.isNeedNavigate) {
            viewModel.refreshEvent(CommonEvent.VideoEvent(event.playerItem))
            viewModel.isNeedNavigate = false
        }
    }
}
