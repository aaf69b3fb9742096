package com.tordanor.android.base_core.domain.movie

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.ProgressDto
import com.tordanor.android.base_core.domain.VodCategory

/**
 * What the movie screens and the PiP player ask of MoviesUseCase.
 */
sealed class MovieAction : BaseAction() {
    object InitialAction : MovieAction()

    /** The PiP player's start: the list of the current state, for moving to the previous or next movie. */
    object InitialPipAction : MovieAction()

    /** The URL of the selected movie. */
    object RequestUrlAction : MovieAction()

    /**
     * Sets the model; newGlobalMovieStackItem is the screen to go back to from the new state.
     */
    data class UpdateModelState(
        val mainCategory: VodCategory?,
        val movie: Movie?,
        val newGlobalMovieStackItem: NavigationItems?,
        val state: MoviesModel.GlobalMoviesModelState,
        val subCategory: VodCategory?,
        val isTrailerActive: Boolean,
        val isNeedNavigate: Boolean,
    ) : MovieAction()

    data class SelectMovieAction(val movie: Movie?, val isRequestUrlEnable: Boolean) : MovieAction()

    /**
     * The main page's category rows from startPosition, or the page of the current list that holds startPosition.
     * validatingKey is the key of the list the screen shows; an answer for another list is not loaded.
     */
    data class RequestPageContentForCategories(
        val isMainCategories: Boolean,
        val isNeedSeeAllButton: Boolean,
        val startPosition: Int,
        val validatingKey: String,
    ) : MovieAction()

    data class OnBackAction(val progressData: ProgressDto?, val isWithNavigate: Boolean, val movie: Movie?) : MovieAction()

    /** movie carries the favourite state wanted; position is its place in the current list. */
    data class UpdateMovieFavoriteStateAction(val movie: Movie, val position: Int?, val isRefreshEnable: Boolean) : MovieAction()

    data class RequestUrlByMovieId(val movie: Movie?, val id: Int?) : MovieAction()

    data class ForceSavePosition(val position: Long?, val duration: Long?, val vod: Movie?) : MovieAction()
}
