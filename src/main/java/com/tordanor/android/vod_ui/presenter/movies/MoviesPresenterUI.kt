/*
 * Passes the movie screens' actions, paging and event flows straight to the injected
 * MoviesUseCase, and tells the shared media-list code that movies have a favourite flag and
 * whether the selected one has it set.
 */
package com.tordanor.android.vod_ui.presenter.movies

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MoviesModel
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.vod_core.movies.MoviesUseCase
import com.tordanor.android.vod_core.movies.entity.MovieModelValue
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The screens' link to the movies. Movies are favourites or not; the current one is the selected movie.
 */
class MoviesPresenterUI @Inject constructor(private val useCase: MoviesUseCase) : MediaListPresenter {
    /**
     * Read from the use case on each access, so callers see its current model rather than a copy
     * held here.
     */
    val movieModel: MoviesModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkPagingSystem(): Flow<PagingSource<Movie>> = useCase.linkPagingSystem()

    fun linkMovieEventFlow(): Flow<MovieModelValue> = useCase.eventFlow

    override fun isFavoritesPropertyExists(): Boolean = true

    /**
     * With no movie selected the current item counts as not a favourite.
     */
    override fun serviceIsCurrentItemFavorite(): Boolean = useCase.model.selectedMovie?.isFavorite ?: false
}
