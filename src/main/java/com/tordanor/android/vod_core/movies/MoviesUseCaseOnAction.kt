/*
 * Turns each user or player action on the movie section into repository calls, model changes,
 * paging loads and navigation requests. MoviesUseCase.onAction starts a coroutine that runs
 * handleAction, which dispatches on the action type to the use case's helpers. The helpers read
 * and write the shared MoviesModel, the paging storage and the last stored playing position, and
 * they publish the results on eventFlow. Movie lists are paged under a key built from the
 * sub-category, the search string and the data type. Both the payment refresh and the favourite
 * update read lists back under that same key, so the key format must stay in step everywhere it is
 * built.
 */
package com.tordanor.android.vod_core.movies

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.analytics.formAddRemoveFavoriteEvent
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.base_core.domain.movie.MoviesModel
import com.tordanor.android.base_core.paging.PagingEngine
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_core.paging.default_environment.DefaultPagingOptions
import com.tordanor.android.vod_core.loadCategoryRows
import com.tordanor.android.vod_core.movies.entity.MovieEvent
import com.tordanor.android.vod_core.movies.entity.MovieModelValue
import com.tordanor.android.vod_core.toPagingWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Dispatches one action. An action that no branch matches does nothing, because this is a when
 * statement with no else branch.
 */
private suspend fun MoviesUseCase.handleAction(action: Action) {
    when (action) {
        is MovieAction.InitialAction -> {
            formStartEvent()
        }
        is BrainAction.SignRegAction -> {
            masterBrain.onAction(action)
        }
        is CommonAction.DirectNavigateAction -> {
            navigate(null, null, action.navigateItems)
        }
        is CommonAction.CheckPaymentStateAction -> {
            // Marks the user interaction as running around the repository calls. The flag is set
            // back to false at the end of this branch.
            masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
            // The result comes from the bundle update when the action has no movie, and from the
            // movie update otherwise. When both the movie and the bundle are null, the result is
            // null.
            val result: DataResult<*>? = when {
                action.movie == null -> {
                    action.bundleItem?.let { bundleItem ->

                        val bundleResult = repository.updateSingleBundle(bundleItem, model.movieGlobalState.dataType)
                        val movieBundle = bundleResult.data

                        // Purchase info is copied only when the server returned a bundle that
                        // carries it.
                        if (movieBundle != null && movieBundle.purchaseInfo != null) {
                            action.bundleItem?.purchaseInfo = movieBundle.purchaseInfo

                            // Paging storage key: sub category id + request type + search string + data type id
                            val pagingObjects =
                                pagingEngine.pagingObjectsStorage["${model.selectedSubCategory.id}${PagingRequestType.Movie}${model.searchStr ?: ""}${model.movieGlobalState.dataType.typeId}"] as PagingSource<*>?

                            (pagingObjects?.dataList as List<Movie?>?)?.forEach { item ->
                                item ?: return@forEach
                                // Every movie already loaded in the current list takes the
                                // bundle's purchase info. If that list was never loaded, the
                                // lookup gives null and nothing changes.
                                item.purchaseInfo = movieBundle.purchaseInfo
                            }
                        }

                        bundleResult
                    }
                }
                else -> {
                    action.movie?.let { movie ->
                        repository.updateSingleMovie(movie)
                    }
                }
            }
            masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))

            // The refreshed entity is sent when the server returned one. Otherwise the event falls
            // back to the movie or bundle item the action arrived with.
            val baseNameEntity = result?.data as BaseNameEntity?
            if (baseNameEntity == null) {
                refreshEvent(CommonEvent.RefreshPaymentStateEvent(action.movie ?: action.bundleItem))
            } else {
                refreshEvent(CommonEvent.RefreshPaymentStateEvent(baseNameEntity))
            }
        }
        is MovieAction.UpdateModelState -> {
            // The old state is read before doUpdateModel overwrites it, because the navigation
            // below needs it.
            val previousGlobalState = model.movieGlobalState

            // Position restoring is requested unless the screen being left was Search.
            model.isNeedRestorePosition = previousGlobalState !is MoviesModel.GlobalMoviesModelState.Search

            doUpdateModel(
                mainCategory = action.mainCategory,
                movie = action.movie,
                newGlobalMovieStackItem = action.newGlobalMovieStackItem,
                state = action.state,
                subCategory = action.subCategory,
                isTrailerActive = action.isTrailerActive
            )

            // With navigation the host is asked to move screens. Without it, only the current
            // screen redraws for the new state.
            if (action.isNeedNavigate) {
                navigate(
                    previousCategoryValues = null,
                    previousState = previousGlobalState.navItem,
                    newState = action.state.navItem
                )
            } else {
                refreshEvent(MovieEvent.RefreshScreenEvent(action.state.navItem))
            }
        }
        is MovieAction.SelectMovieAction -> {
            changedSelectedMovie(action.movie, action.isRequestUrlEnable)
        }
        is MovieAction.RequestUrlAction -> {
            getMovieUrl()
        }
        is MovieAction.RequestPageContentForCategories -> {
            if (action.isMainCategories) {
                getMainPageContent(action.isNeedSeeAllButton, action.startPosition, action.validatingKey)
            } else {
                getMoviesCategoryPageContentByPosition(action.startPosition, action.validatingKey)
            }
        }
        is MovieAction.OnBackAction -> {
            // In guest mode, or with no progress data, nothing is saved and the section just goes
            // back.
            if (action.progressData == null || AppConfigProvider.config.isGuestMode) {
                onBack(action.isWithNavigate, action.movie)
            } else {
                val latestPosition: Long? = action.progressData?.latestPosition
                val duration: Long? = action.progressData?.duration
                // Playback counts as finished once the last position reaches the duration. For
                // example, 90_000 of 90_000 gives true, and 60_000 of 90_000 gives false.
                val isVideoFinished: Boolean = (action.progressData?.latestPosition ?: 1L) >= (action.progressData?.duration ?: 0L)
                // isForce makes the save happen even within SAVE_STEP_MS of the last stored
                // position, and it also makes the call go back afterwards.
                updateMovieProgressData(isForce = true, newPosition = latestPosition, duration = duration, isVideoFinished, action.isWithNavigate)
            }
        }
        is CommonAction.UpdatePlayingPositionAction -> {
            if (!AppConfigProvider.config.isGuestMode) {
                // A periodic update that is not forced and never navigates. It saves only when
                // updateMovieProgressData's distance or finished rule allows it.
                updateMovieProgressData(isForce = false, action.currentPosition, action.duration, action.isVideoFinished, false)
            }
        }
        is MovieAction.UpdateMovieFavoriteStateAction -> {
            updateFavoriteState(vod = action.movie, position = action.position, isRefreshEnable = action.isRefreshEnable)
            // The analytics event reports the favourite state the action asked for, whatever the
            // server answered. It is skipped when no analytics engine is available.
            AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                formAddRemoveFavoriteEvent(
                    isFavorite = action.movie.isFavorite, id = action.movie.id,
                    contentType = AnalyticsContentType.MOVIE,
                )
            )
        }
        is CommonAction.SearchAction -> {
            // Stores the categories from before the search so that onBack can restore them when
            // the search is left.
            model.previousCategoryValues = Pair(model.selectedMainCategory, model.selectedSubCategory)

            // Captured before setupSearchState switches the state to Search.
            val previousState = model.movieGlobalState
            setupSearchState(action.searchString)

            // Analytics records only non-empty searches.
            if ((action.searchString ?: "").isNotEmpty()) {
                AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                    AnalyticsEvent.Search(
                        contentType = AnalyticsContentType.MOVIE,
                        search = action.searchString ?: "",
                    )
                )
            }

            if (action.isNeedNavigate) {
                navigate(previousCategoryValues = null, previousState = previousState.navItem, newState = model.movieGlobalState.navItem)
            } else {
                // Without navigation, the search list is reloaded from page 0 and the earlier
                // paging is dropped first.
                requestData(SourceDataType.SearchType, true)
            }
        }
        is MovieAction.RequestUrlByMovieId -> {
            // Without an id, nothing is requested.
            action.id?.let { movieId ->
                val result = try {
                    // A thrown exception is turned into an error result, so the strategy handles
                    // failures in the same way as a returned error.
                    repository.getMovieUrl(movieId)
                } catch (ex: Exception) {
                    DataResult.error(ex.message, null, ex)
                }

                strategy.manageMovieUrl(result, action.movie!!)
            }
        }
        is MovieAction.InitialPipAction -> {
            // Sends an empty start list, then loads the first page of the default list without
            // clearing the stored paging.
            refreshEvent(MovieEvent.StartEvent(emptyList(), true))
            requestData(SourceDataType.DefaultType, false)
        }
        is MovieAction.ForceSavePosition -> {
            // isFinished is not passed, so its default decides it from the position and the
            // duration.
            action.vod?.let { doSaveMoviePlayingPosition(action.position, action.duration, it) }
        }
    }
}

/**
 * The movie section: its lists (paged under the keys the payment refresh reads back), the main page's rows, the
 * selection and its URL, search, favourites, playing positions and navigation, over MoviesRepository. Each action
 * runs in handleAction; events go out on Main as MovieModelValue.
 */
class MoviesUseCase(
    internal val repository: MoviesRepository,
    internal val masterBrain: MasterBrain,
) : BaseUseCase {
    /**
     * The mutable screen state shared by every helper and sent with every event.
     */
    val model = MoviesModel()
    private val pagingOptions = DefaultPagingOptions()
    /**
     * Holds the paged movie lists under keys built by pagingKey.
     */
    internal val pagingEngine = PagingEngine<Movie>(pagingOptions, maxDataContainerPool = 4)
    /**
     * Receives this use case so that it can act on the URL results passed to it.
     */
    internal val strategy: MovieResultStrategy = DefaultMovieResultStrategy(this)
    private val defaultScope = DefaultDomainScope()
    /**
     * Has no replay and a buffer of 3 extra events, so emit never suspends. When collectors fall
     * behind, the oldest buffered event is dropped, and a collector that subscribes later gets
     * none of the earlier events.
     */
    private val modelValueFlow = MutableSharedFlow<MovieModelValue>(0, 3, BufferOverflow.DROP_OLDEST)
    val eventFlow: SharedFlow<MovieModelValue> = modelValueFlow

    /** The position last stored for the selected movie. */
    private var savedPosition: Long? = null

    override fun onAction(action: Action) {
        // Returns at once, because the action runs in its own coroutine in defaultScope.
        defaultScope.launch { handleAction(action) }
    }

    override suspend fun onBrainEvent(event: Event) {
        // Navigation clearing and a full clear both reset the model and the paging. savedPosition
        // is also reset, so the next progress update saves without the distance check.
        if (event == BrainEvent.PreNavigationClearingEvent || event == BrainEvent.ClearEvent) {
            model.clear()
            pagingEngine.clearPaging()
            savedPosition = null
        }
    }

    /**
     * UI paging consumers collect the engine's page updates from this flow.
     */
    fun linkPagingSystem(): SharedFlow<PagingSource<Movie>> = pagingEngine.linkPagingSystem()

    /**
     * Emits on the Main dispatcher, paired with the shared model object rather than a fresh state.
     */
    internal suspend fun refreshEvent(event: Event) = withContext(Dispatchers.Main) {
        modelValueFlow.emit(MovieModelValue(model, event))
    }

    /** The list of type under the selected sub-category and the search string. */
    private fun pagingKey(type: SourceDataType): String =
        "${model.selectedSubCategory.id}${PagingRequestType.Movie}${model.searchStr ?: ""}${type.typeId}"

    /** The start of a movie screen: the current list as loaded so far; a list screen loads its first page again. */
    internal suspend fun formStartEvent() {
        val type = model.movieGlobalState.dataType
        // Uses an empty list when nothing is stored yet under the current key.
        refreshEvent(MovieEvent.StartEvent(pagingEngine.pagingObjectsStorage[pagingKey(type)]?.dataList.orEmpty(), false))
        val state = model.movieGlobalState
        // Only list screens reload. Main and Preview keep what they show.
        if (state == MoviesModel.GlobalMoviesModelState.CategoryContent || state == MoviesModel.GlobalMoviesModelState.Search) {
            requestData(type, false)
        }
    }

    /**
     * Loads the first page of the movies of the selected sub-category, of the search string for SearchType;
     * isNeedDropPrevious drops the lists loaded before.
     */
    internal suspend fun requestData(type: SourceDataType, isNeedDropPrevious: Boolean) {
        if (isNeedDropPrevious) pagingEngine.clearPaging()
        loadPage(type, 0)
    }

    private suspend fun loadPage(type: SourceDataType, page: Int) {
        val categoryId = model.selectedSubCategory.id
        // The search string filters the request only for SearchType, and every other type gets an
        // empty string. The sub-category id is read here, when the page is requested.
        val q = if (type == SourceDataType.SearchType) model.searchStr.orEmpty() else ""
        // The engine supplies the page number and size. The repository result is wrapped for the
        // engine through masterBrain.
        pagingEngine.loadPage(pagingKey(type), page, Movie::class.java) { number, size ->
            masterBrain.toPagingWrapper(number, repository.getMovies(categoryId, q, number, size))
        }
    }

    internal suspend fun getMainPageContent(isNeedSeeAllButton: Boolean, startPosition: Int, validatingKey: String) {
        // Every row loads its category's first page at the configured page size. A null result
        // from loadCategoryRows means no event is sent.
        val rows = masterBrain.loadCategoryRows(repository.getMovieCategories(), startPosition, isNeedSeeAllButton) {
            repository.getMovies(it, "", 0, pagingOptions.pageSize)
        } ?: return
        refreshEvent(MovieEvent.RefreshMainPageContentEvent(rows, startPosition, validatingKey))
    }

    /** Loads the page of the current list that holds startPosition, unless validatingKey names another list. */
    internal suspend fun getMoviesCategoryPageContentByPosition(startPosition: Int, validatingKey: String) {
        val type = model.movieGlobalState.dataType
        // The page index is startPosition divided by the page size. For example, with 20 per page,
        // position 45 gives page 2. A request whose key differs from the current list's key is
        // dropped.
        if (validatingKey == pagingKey(type)) loadPage(type, startPosition / pagingOptions.pageSize)
    }

    internal suspend fun changedSelectedMovie(movie: Movie?, isRequestUrlEnable: Boolean) {
        model.selectedMovie = movie
        // A new selection starts without a stored position, so its first progress update saves
        // immediately.
        savedPosition = null
        refreshEvent(MovieEvent.RefreshSelectedMovieEvent(movie))
        if (isRequestUrlEnable) getMovieUrl()
    }

    /** The URL of the selected movie. */
    internal suspend fun getMovieUrl() {
        // Without a selection, no URL is requested.
        val movie = model.selectedMovie ?: return
        strategy.manageMovieUrl(repository.getMovieUrl(movie.id), movie)
    }

    /** Moves to newState, with the categories of previousCategoryValues when given. */
    internal suspend fun navigate(
        previousCategoryValues: Pair<VodCategory?, VodCategory>?,
        previousState: NavigationItems?,
        newState: NavigationItems,
    ) {
        // Restores the given categories before asking for the move.
        previousCategoryValues?.let {
            model.selectedMainCategory = it.first
            model.selectedSubCategory = it.second
        }
        // The feature item of the target screen is derived from newState.
        masterBrain.onAction(BrainAction.NavigateAction(previousState, newState, newState.getFeatureGlobalItem(), null))
    }

    internal fun doUpdateModel(
        mainCategory: VodCategory?,
        movie: Movie?,
        newGlobalMovieStackItem: NavigationItems?,
        state: MoviesModel.GlobalMoviesModelState,
        subCategory: VodCategory?,
        isTrailerActive: Boolean,
    ) {
        model.selectedMainCategory = mainCategory
        // A missing sub-category falls back to VodCategory.ALL.
        model.selectedSubCategory = subCategory ?: VodCategory.ALL
        model.selectedMovie = movie
        // A screen is pushed onto the back stack only when one is given.
        newGlobalMovieStackItem?.let { model.backStack.addLast(it) }
        model.movieGlobalState = state
        model.isTrailerActive = isTrailerActive
    }

    /**
     * Back to the screen on top of the stack, or out of the section when it is empty; leaving a search brings back
     * the categories before it. movie, when given, stays selected.
     */
    internal suspend fun onBack(isWithNavigate: Boolean, movie: Movie?) {
        val oldState = model.movieGlobalState
        movie?.let { model.selectedMovie = it }
        if (oldState is MoviesModel.GlobalMoviesModelState.Search) {
            model.previousCategoryValues?.let {
                model.selectedMainCategory = it.first
                model.selectedSubCategory = it.second
            }
            model.searchStr = null
        }
        // With an empty back stack, the target is HOME.
        val target = model.backStack.removeLastOrNull() ?: NavigationItems.HOME
        // Targets outside the movie screens leave movieGlobalState unchanged.
        when (target) {
            NavigationItems.MOVIE_MAIN -> MoviesModel.GlobalMoviesModelState.Main
            NavigationItems.MOVIE_CATEGORY_CONTENT -> MoviesModel.GlobalMoviesModelState.CategoryContent
            NavigationItems.MOVIE_LIST -> MoviesModel.GlobalMoviesModelState.Search
            // Preview keeps the data type of the screen that is being left.
            NavigationItems.MOVIE_PREVIEW -> MoviesModel.GlobalMoviesModelState.Preview(oldState.dataType)
            else -> null
        }?.let { model.movieGlobalState = it }
        if (isWithNavigate) navigate(null, oldState.navItem, target) else refreshEvent(MovieEvent.RefreshScreenEvent(target))
    }

    /**
     * Stores the selected movie's position: always when forced or finished, else once it is SAVE_STEP_MS away from
     * the one stored last. A forced save then goes back.
     */
    internal suspend fun updateMovieProgressData(
        isForce: Boolean,
        newPosition: Long?,
        duration: Long?,
        isVideoFinished: Boolean,
        isWithNavigate: Boolean,
    ) {
        val movie = model.selectedMovie
        val saved = savedPosition
        // Saves only with both a selection and a position. For example, with 60_000 stored, 80_000
        // is skipped because it is 20_000 away, while 95_000 is saved. With nothing stored yet,
        // any position is saved.
        if (movie != null && newPosition != null &&
            (isForce || isVideoFinished || saved == null || abs(newPosition - saved) >= SAVE_STEP_MS)
        ) {
            doSaveMoviePlayingPosition(newPosition, duration, movie, isVideoFinished)
        }
        // A forced update always goes back, even when nothing was saved.
        if (isForce) onBack(isWithNavigate, null)
    }

    internal suspend fun doSaveMoviePlayingPosition(
        position: Long?,
        duration: Long?,
        vod: Movie,
        isFinished: Boolean = position != null && duration != null && position >= duration,
    ) {
        // A null position or duration is sent as 0.
        val result = repository.saveMoviePlayingPosition(vod.id, position ?: 0L, duration ?: 0L, isFinished)
        // When the server returns no movie, neither the model nor savedPosition changes.
        val movie = result.data ?: return
        // Only the movie still selected is replaced, and only then does savedPosition move. A
        // forced save for another movie leaves both alone.
        if (model.selectedMovie?.id == movie.id) {
            model.selectedMovie = movie
            savedPosition = position
        }
    }

    /**
     * Sends the favourite state vod carries. The server's movie takes its place in the current list and as the
     * selection; with isRefreshEnable the screens get it at its position.
     */
    internal suspend fun updateFavoriteState(vod: Movie, position: Int?, isRefreshEnable: Boolean) {
        val result = repository.updateMovieFavoriteState(vod.id, vod.isFavorite)
        val movie = result.data
        // An error status or an empty result is passed to masterBrain, and nothing local changes.
        if (result.requestStatus is RequestStatus.ERROR || movie == null) {
            masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        // Replaces the matching movie in the list under the current key, if that list is loaded.
        pagingEngine.pagingObjectsStorage[pagingKey(model.movieGlobalState.dataType)]?.replace(movie) { it.id == movie.id }
        if (model.selectedMovie?.id == movie.id) model.selectedMovie = movie
        if (isRefreshEnable) refreshEvent(MovieEvent.RefreshFavoriteStateEvent(movie, position))
    }

    /** The search state over all categories; back from it goes to the screen before. */
    internal fun setupSearchState(searchString: String?) {
        val oldState = model.movieGlobalState
        // Pushes the old screen only when entering search. Repeated searches therefore leave a
        // single back entry.
        if (oldState !is MoviesModel.GlobalMoviesModelState.Search) model.backStack.addLast(oldState.navItem)
        model.selectedMainCategory = null
        model.selectedSubCategory = VodCategory.ALL
        // A null search string is stored as an empty string, so pagingKey and loadPage see the
        // same text.
        model.searchStr = searchString.orEmpty()
        model.movieGlobalState = MoviesModel.GlobalMoviesModelState.Search
    }

    private companion object {
        /** How far playback moves before a position is stored again, in milliseconds. */
        const val SAVE_STEP_MS = 30_000L
    }
}
