package com.tordanor.android.base_core.domain.tv_show

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory

/**
 * What the TV-show screens show: the state, the selected categories, show, season and episode, the show's seasons,
 * the search string, and the screens to go back to.
 */
class TvShowModel {
    var tvShowGlobalState: GlobalTvShowModelState = GlobalTvShowModelState.Main
    var selectedMainCategory: VodCategory? = null
    var selectedSubCategory: VodCategory = VodCategory.ALL
    var selectedTvShowItem: TvShow? = null
    var selectedSeasonItem: TvShowSeason? = null
    var selectedEpisodeItem: TvShowEpisode? = null

    /** The seasons of the selected show. */
    var seasons: List<TvShowSeason> = emptyList()
    var tvShowSearchString: String? = null
    var isTrailerActive: Boolean = false

    /** Whether a list opened again scrolls back to where it was. */
    var isNeedRestorePosition: Boolean = true
        private set

    /** The categories in effect before the search, restored when it closes. */
    var previousCategoryValues: Pair<VodCategory?, VodCategory>? = null
        private set

    /** The screens to go back to, the last on top. */
    val backStack = ArrayDeque<NavigationItems>()

    fun setIsNeedRestorePosition(value: Boolean) {
        isNeedRestorePosition = value
    }

    fun setPreviousCategoryValues(values: Pair<VodCategory?, VodCategory>) {
        previousCategoryValues = values
    }

    fun clear() {
        tvShowGlobalState = GlobalTvShowModelState.Main
        selectedMainCategory = null
        selectedSubCategory = VodCategory.ALL
        selectedTvShowItem = null
        selectedSeasonItem = null
        selectedEpisodeItem = null
        seasons = emptyList()
        tvShowSearchString = null
        isTrailerActive = false
        previousCategoryValues = null
        backStack.clear()
    }

    /**
     * A TV-show screen and the kind of list it shows.
     */
    sealed class GlobalTvShowModelState(val navItem: NavigationItems, val type: SourceDataType) {
        object Main : GlobalTvShowModelState(NavigationItems.TV_SHOW, SourceDataType.DefaultType)
        object CategoryContent : GlobalTvShowModelState(NavigationItems.TV_SHOW_CATEGORY_CONTENT, SourceDataType.CategoryType)
        object Search : GlobalTvShowModelState(NavigationItems.TV_SHOW_LIST, SourceDataType.SearchType)
        class Preview(type: SourceDataType) : GlobalTvShowModelState(NavigationItems.TV_SHOW_PREVIEW, type)
        class Player(type: SourceDataType) : GlobalTvShowModelState(NavigationItems.TV_SHOW_PLAYER, type)
    }
}
