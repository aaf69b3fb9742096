package com.tordanor.android.vod_core.movies.entity

import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.VodCategoryRow
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MoviesModel

/**
 * What MoviesUseCase tells the movie screens and the PiP player.
 */
sealed class MovieEvent : Event {
    /** list is the current list as loaded so far; isPip for the PiP player's start. */
    data class StartEvent(val list: List<Movie?>, val isPip: Boolean) : MovieEvent()

    data class RefreshScreenEvent(val navItem: NavigationItems) : MovieEvent()

    data class RefreshSelectedMovieEvent(val movie: Movie?) : MovieEvent()

    data class RefreshMainPageContentEvent(
        val rows: List<VodCategoryRow<Movie>>,
        val startPosition: Int,
        val validatingKey: String,
    ) : MovieEvent()

    /** The movie with the favourite state the server stored, at its position in the list. */
    data class RefreshFavoriteStateEvent(val movie: Movie, val position: Int?) : MovieEvent()
}

class MovieModelValue(val model: MoviesModel, val event: Event)
