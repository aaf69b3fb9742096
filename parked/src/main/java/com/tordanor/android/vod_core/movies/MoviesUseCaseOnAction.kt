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
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.base_core.domain.movie.MoviesModel
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.vod_core.movies.entity.MovieEvent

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
            // The interaction flag stays true only for the repository call and is reset once a
            // result is in.
            masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
            val result: DataResult<*>? = when {
                action.movie == null -> {
                    action.bundleItem?.let { bundleItem ->

                        val bundleResult = repository.updateSingleBundle(bundleItem, model.movieGlobalState.dataType)
                        val movieBundle = bundleResult.data

                        // The cached page list changes only when the refreshed bundle comes back
                        // with purchase info.
                        if (movieBundle != null && movieBundle.purchaseInfo != null) {
                            action.bundleItem?.purchaseInfo = movieBundle.purchaseInfo

                            // Paging storage key: sub category id + request type + search string + data type id
                            val pagingObjects =
                                pagingEngine.pagingObjectsStorage["${model.selectedSubCategory.id}${PagingRequestType.Movie}${model.searchStr ?: ""}${model.movieGlobalState.dataType.typeId}"] as PagingSource<*, *>?

                            (pagingObjects?.dataList as List<Movie?>?)?.forEach { item ->
                                item ?: return@forEach
                                // Each movie in the cached page for the current sub category,
                                // search string and data type gets the bundle's purchase info, so
                                // the list shows it without a reload. Null entries are skipped.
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

            // Null when the action carries neither movie nor bundle, or when the repository
            // returned no data.
            val baseNameEntity = result?.data as BaseNameEntity?
            if (baseNameEntity == null) {
                // Falls back to the entity sent with the action, which is null if the action held
                // neither.
                refreshEvent(CommonEvent.RefreshPaymentStateEvent(action.movie ?: action.bundleItem))
            } else {
                refreshEvent(CommonEvent.RefreshPaymentStateEvent(baseNameEntity))
            }
        }
        is MovieAction.UpdateModelState -> {
            // Read before doUpdateModel so navigate gets the nav item of the state being left.
            val previousGlobalState = model.movieGlobalState

            // Position is restored on every state change except when leaving the search state.
            model.isNeedRestorePosition = previousGlobalState !is MoviesModel.GlobalMoviesModelState.Search

            doUpdateModel(
                mainCategory = action.mainCategory,
                movie = action.movie,
                newGlobalMovieStackItem = action.newGlobalMovieStackItem,
                state = action.state,
                subCategory = action.subCategory,
                isTrailerActive = action.isTrailerActive
            )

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
            // Progress is not saved in guest mode or when no progress data is given; only a plain
            // back happens.
            if (action.progressData == null || AppConfigProvider.config.isGuestMode) {
                onBack(action.isWithNavigate, action.movie)
            } else {
                val latestPosition: Long? = action.progressData?.latestPosition
                val duration: Long? = action.progressData?.duration
                // A missing position counts as 1 and a missing duration as 0. With position 5000
                // and duration 5000 the video counts as finished; with no position and duration
                // 90000 it does not; with no duration, any position of 0 or more counts as
                // finished.
                val isVideoFinished: Boolean = (action.progressData?.latestPosition ?: 1L) >= (action.progressData?.duration ?: 0L)
                updateMovieProgressData(isForce = true, newPosition = latestPosition, duration = duration, isVideoFinished, action.isWithNavigate)
            }
        }
        is CommonAction.UpdatePlayingPositionAction -> {
            // Playback progress is never stored in guest mode.
            if (!AppConfigProvider.config.isGuestMode) {
                updateMovieProgressData(isForce = false, action.currentPosition, action.duration, action.isVideoFinished, false)
            }
        }
        is MovieAction.UpdateMovieFavoriteStateAction -> {
            updateFavoriteWatchedState(vod = action.movie, bookmarkType = action.position, isRefreshEnable = action.isRefreshEnable)
            AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                formAddRemoveFavoriteEvent(
                    isFavorite = action.movie.isFavorite, movieId = action.movie.id,
                    contentType = AnalyticsContentType.MOVIE,
                )
            )
        }
        is CommonAction.SearchAction -> {
            // Saved before setupSearchState runs, so the categories in effect before searching
            // stay on the model.
            val previousCategoriesValues = Pair(model.selectedMainCategory, model.selectedSubCategory)
            model.previousCategoryValues = previousCategoriesValues

            // Read before setupSearchState replaces the global state, so navigation starts from
            // the pre-search nav item.
            val previousState = model.movieGlobalState
            setupSearchState(action.searchString)

            // A null search string counts as empty, and empty searches are not reported to
            // analytics.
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
                // Without navigation, search results are reloaded on the current screen.
                requestData(SourceDataType.SearchType, true)
            }
        }
        is MovieAction.RequestUrlByMovieId -> {
            action.id?.let { movieId ->
                val result = try {
                    // A non-numeric id throws here and is passed on as an error result.
                    repository.getMovieUrl(movieId.toInt())
                } catch (ex: Exception) {
                    DataResult.error(ex.message, null, ex)
                }

                // action.movie must be non-null whenever an id is given.
                strategy.manageMovieUrl(result, action.movie!!)
            }
        }
        is MovieAction.InitialPipAction -> {
            // The start event goes out with an empty list before data is requested.
            refreshEvent(MovieEvent.StartEvent(emptyList(), true))
            requestData(SourceDataType.DefaultType, false)
        }
        is MovieAction.ForceSavePosition -> {
            // Nothing is saved when no vod is given.
            action.vod?.let { doSaveMoviePlayingPosition(action.position, action.duration, it) }
        }
    }
}
