package com.tordanor.android.base_core.domain.tv_show

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.ProgressDto
import com.tordanor.android.base_core.domain.VodCategory

/**
 * What the TV-show screens and the PiP player ask of TvShowUseCase.
 */
sealed class TvShowAction : BaseAction() {
    object InitialAction : TvShowAction()

    /** The URL of the selected episode. */
    object RequestUrlAction : TvShowAction()

    /** Selects a season of the show parentTvShowId; ignored unless that show is the selected one. */
    data class SelectTvShowSeason(val parentTvShowId: Int, val tvShowSeason: TvShowSeason) : TvShowAction()

    /**
     * Sets the model; newStackItem is the screen to go back to from the new state.
     */
    data class UpdateModelAction(
        val selectedEpisode: TvShowEpisode?,
        val selectedSeason: TvShowSeason?,
        val selectedTvShow: TvShow?,
        val state: TvShowModel.GlobalTvShowModelState,
        val newStackItem: NavigationItems?,
        val isTrailerActive: Boolean,
        val mainCategory: VodCategory?,
        val subCategory: VodCategory?,
        val isNeedNavigate: Boolean,
    ) : TvShowAction()

    /** With isNeedLoadEnvironment, the show's seasons and the selected season's episodes load too. */
    data class SelectTvShowAction(val tvShow: TvShow, val isNeedLoadEnvironment: Boolean) : TvShowAction()

    /**
     * The main page's category rows from startPosition, or the page of the current list that holds startPosition.
     * validatingKey is the key of the list the screen shows; an answer for another list is not loaded.
     */
    data class RequestContentForCategories(
        val isMainCategories: Boolean,
        val startPosition: Int,
        val isNeedSeeAllButton: Boolean,
        val validatingKey: String,
    ) : TvShowAction()

    data class SelectTvShowEpisode(val tvShowEpisode: TvShowEpisode) : TvShowAction()

    /** tvShow carries the favourite state wanted; position is its place in the current list. */
    data class UpdateFavoriteState(val tvShow: TvShow, val position: Int?, val isRefreshEnable: Boolean) : TvShowAction()

    data class UpdateWatchedData(
        val currentPosition: Long?,
        val duration: Long?,
        val selectedEpisode: TvShowEpisode?,
        val selectedSeason: TvShowSeason?,
        val selectedTvShow: TvShow?,
        val isFinished: Boolean,
    ) : TvShowAction()

    data class OnBackAction(val progressDto: ProgressDto?, val isWithNavigate: Boolean) : TvShowAction()

    data class RequestTvShowEpisodes(val tvShowId: Int?, val seasonId: Int?) : TvShowAction()

    data class RequestTvShowEpisodeUrl(val tvShow: TvShow?, val seasonId: Int?, val tvShowEpisodeId: Int?) : TvShowAction()
}
