package com.tordanor.android.vod_ui.presenter.movies

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MoviesModel
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.vod_core.movies.MoviesUseCase
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The screens' link to the movies. Movies are favourites or not; the current one is the selected movie.
 */
class MoviesPresenterUI @Inject constructor(private val useCase: MoviesUseCase) : MediaListPresenter {
    val movieModel: MoviesModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkPagingSystem(): Flow<PagingSource<Movie>> = useCase.linkPagingSystem()

    fun linkMovieEventFlow(): Flow<Event> = useCase.eventFlow.map { it.event }

    override fun isFavoritesPropertyExists(): Boolean = true

    override fun serviceIsCurrentItemFavorite(): Boolean = useCase.model.selectedMovie?.isFavorite ?: false
}
