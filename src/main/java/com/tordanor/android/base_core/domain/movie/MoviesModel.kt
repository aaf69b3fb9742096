package com.tordanor.android.base_core.domain.movie

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory

/**
 * What the movie screens show: the state, the selected categories and movie, the search string, and the screens
 * to go back to.
 */
class MoviesModel {
    var movieGlobalState: GlobalMoviesModelState = GlobalMoviesModelState.Main
    var selectedMainCategory: VodCategory? = null
    var selectedSubCategory: VodCategory = VodCategory.ALL
    var selectedMovie: Movie? = null
    var searchStr: String? = null
    var isTrailerActive: Boolean = false

    /** Whether a list opened again scrolls back to where it was. */
    var isNeedRestorePosition: Boolean = true

    /** The categories in effect before the search, restored when it closes. */
    var previousCategoryValues: Pair<VodCategory?, VodCategory>? = null

    /** The screens to go back to, the last on top. */
    val backStack = ArrayDeque<NavigationItems>()

    fun clear() {
        movieGlobalState = GlobalMoviesModelState.Main
        selectedMainCategory = null
        selectedSubCategory = VodCategory.ALL
        selectedMovie = null
        searchStr = null
        isTrailerActive = false
        previousCategoryValues = null
        backStack.clear()
    }

    /**
     * A movie screen and the kind of list it shows.
     */
    sealed class GlobalMoviesModelState(val navItem: NavigationItems, val dataType: SourceDataType) {
        object Main : GlobalMoviesModelState(NavigationItems.MOVIE_MAIN, SourceDataType.DefaultType)
        object CategoryContent : GlobalMoviesModelState(NavigationItems.MOVIE_CATEGORY_CONTENT, SourceDataType.CategoryType)
        object Search : GlobalMoviesModelState(NavigationItems.MOVIE_LIST, SourceDataType.SearchType)
        class Preview(dataType: SourceDataType) : GlobalMoviesModelState(NavigationItems.MOVIE_PREVIEW, dataType)
        class Player(dataType: SourceDataType) : GlobalMoviesModelState(NavigationItems.MOVIE_PLAYER, dataType)
    }
}
