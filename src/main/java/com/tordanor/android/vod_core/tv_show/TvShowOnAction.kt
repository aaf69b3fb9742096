/*
 * Turns one incoming action into work for the TV-show screen by sending it to TvShowUseCase, its
 * model, repository, paging storage, the master brain or the analytics engine. invoke() branches
 * once on the action's runtime type, and most branches hand straight off to a use-case method. The
 * payment-check path runs in a set order: it reports user interaction as active, refreshes a
 * single episode, season, bundle or show, waits, reports interaction as inactive, then emits a
 * RefreshPaymentStateEvent. State is shared only through useCase, so the model's state at call
 * time decides several branches.
 */
package com.tordanor.android.vod_core.tv_show

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.analytics.formAddRemoveFavoriteEvent
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.base_core.domain.tv_show.TvShowModel
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.vod_core.tv_show.entity.TvShowEvent

import kotlinx.coroutines.delay

/**
 * Wraps a single action fixed at construction, so each new action needs a new instance. An action
 * that matches none of the branches in invoke() is ignored.
 */
internal class TvShowOnAction(
    private val action: Action,
    private val useCase: TvShowUseCase
) {

    suspend fun invoke() {
        when (action) {
            is TvShowAction.InitialAction ->
                useCase.formStartEvent()

            is BrainAction.SignRegAction ->
                useCase.masterBrain.onAction(action)

            is CommonAction.CheckPaymentStateAction -> {
                // The interaction flag is set to true here and set back to false inside
                // checkPaymentState after its delay.
                useCase.masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
                checkPaymentState(action)
            }

            is TvShowAction.SelectTvShowSeason -> {
                // A season selection is dropped when no show is selected or when the season's
                // parent id differs from the selected show's id.
                if (useCase.model.selectedTvShowItem != null && action.parentTvShowId == useCase.model.selectedTvShowItem!!.id) useCase.selectSeason(
                    action.tvShowSeason
                )
            }

            is TvShowAction.UpdateModelAction -> {
                // The old state is captured before doUpdateModel replaces it, because navigation
                // below needs the old nav item. Position restore is requested unless the screen is
                // leaving the search state.
                val oldState = useCase.model.tvShowGlobalState
                useCase.model.setIsNeedRestorePosition(oldState !is TvShowModel.GlobalTvShowModelState.Search)

                useCase.doUpdateModel(
                    action.selectedEpisode,
                    action.selectedSeason,
                    action.selectedTvShow,
                    action.state,
                    action.newStackItem,
                    action.isTrailerActive,
                    action.mainCategory,
                    action.subCategory
                )
                // Navigation goes from the old nav item to the new one. Without navigation the
                // screen is refreshed in place and data for the new state type is re-requested.
                if (action.isNeedNavigate) {
                    useCase.navigate(
                        null, oldState.navItem, useCase.model.tvShowGlobalState.navItem
                    )
                } else {
                    useCase.refreshEvent(TvShowEvent.RefreshScreenEvent(action.state.navItem))
                    useCase.requestData(action.state.type, true)
                }
            }

            is TvShowAction.SelectTvShowAction -> {
                // With isNeedLoadEnvironment set, the show's environment is refreshed instead of
                // selecting the show directly.
                if (!action.isNeedLoadEnvironment) useCase.selectTvShow(action.tvShow)
                else {
                    useCase.refreshTvShowEnvironmentIfNeeded(action.tvShow)
                }
            }

            is TvShowAction.RequestUrlAction -> {
                useCase.getTvShowUrl()
            }

            is TvShowAction.RequestContentForCategories ->
                if (action.isMainCategories) useCase.getContentForParentCategories(
                    startPosition = action.startPosition, withSeeAll = action.isNeedSeeAllButton, validatingKey = action.validatingKey
                )
                else useCase.getTvShowSubCategoryPageContentByPosition(action.startPosition, action.validatingKey)

            is TvShowAction.SelectTvShowEpisode ->
                useCase.selectEpisode(action.tvShowEpisode)

            is TvShowAction.UpdateFavoriteState -> {
                // The analytics event reads tvShow.isFavorite after the update call has run.
                useCase.updateFavoriteStateInSourceUsingItem(action.tvShow, action.position, action.isRefreshEnable)
                AnalyticsEngineProvider.analyticsEngine?.onEvent(
                    formAddRemoveFavoriteEvent(isFavorite = action.tvShow.isFavorite, id = action.tvShow.id, contentType = AnalyticsContentType.TvShow)
                )
            }

            is TvShowAction.UpdateWatchedData -> {
                // Guest mode skips saving watch progress entirely.
                if (!AppConfigProvider.config.isGuestMode)
                    useCase.updateWatchedProgressData(
                        progress = action.currentPosition,
                        duration = action.duration,
                        selectedEpisode = action.selectedEpisode,
                        selectedSeason = action.selectedSeason,
                        selectedTvShow = action.selectedTvShow,
                        isFinished = action.isFinished,
                        isNeedClean = false,
                        isWithNavigate = true
                    )
            }

            is TvShowAction.OnBackAction -> {
                // With progress present and not in guest mode, the progress save with cleanup
                // handles the back step and onBack is not called here. isFinished compares
                // position to duration: 1200 against 1200 gives true, and a missing position and
                // duration both become 0, so 0 >= 0 also gives true.
                if (action.progressDto != null && !AppConfigProvider.config.isGuestMode)
                    useCase.updateWatchedProgressData(
                        progress = action.progressDto?.latestPosition,
                        duration = action.progressDto?.duration,
                        selectedEpisode = useCase.model.selectedEpisodeItem,
                        selectedSeason = useCase.model.selectedSeasonItem,
                        selectedTvShow = useCase.model.selectedTvShowItem,
                        isFinished = (action.progressDto?.latestPosition ?: 0L) >= (action.progressDto?.duration ?: 0L),
                        isNeedClean = true,
                        isWithNavigate = action.isWithNavigate
                    )
                else useCase.onBack(action.isWithNavigate)
            }

            is TvShowAction.RequestTvShowEpisodes -> {
                useCase.getRequestedTvShowEpisodes(tvShowId = action.tvShowId, seasonId = action.seasonId)
            }

            is TvShowAction.RequestTvShowEpisodeUrl -> {
                // A null tvShow does nothing. Any exception from the lookup, including a null
                // episode id, becomes an ERROR DataResult whose message falls back to an empty
                // string, so manageUrlResult always receives a result.
                action.tvShow?.let { tvShow ->
                    val dataResult = try {
                        useCase.repository.getTvShowEpisodeUrl(tvShow.id, action.tvShowEpisodeId!!, action.seasonId)
                    } catch (e: Exception) {
                        QAUtils.CrashLoggerUtils.log(e)
                        e.printStackTrace()
                        DataResult(RequestStatus.ERROR(e.message ?: "", e), null)
                    }
                    useCase.strategy.manageUrlResult(dataResult, tvShow)
                }
            }

            is CommonAction.SearchAction -> {
                // Only a non-empty search string is reported to analytics. The search state is set
                // up either way.
                if (!(action.searchString.isNullOrEmpty())) {
                    AnalyticsEngineProvider.analyticsEngine?.onEvent(
                        AnalyticsEvent.Search(
                            contentType = AnalyticsContentType.TvShow, search = action.searchString
                        )
                    )
                }
                // The current main and sub categories are saved before entering search.
                useCase.model.setPreviousCategoryValues(Pair(useCase.model.selectedMainCategory, useCase.model.selectedSubCategory))

                // The old state is captured before setupSearchState changes it, so navigation can
                // start from the old nav item.
                val oldState = useCase.model.tvShowGlobalState
                useCase.setupSearchState(action.searchString)
                if (action.isNeedNavigate) {
                    useCase.navigate(
                        null, oldState.navItem, useCase.model.tvShowGlobalState.navItem
                    )
                } else {
                    useCase.requestData(SourceDataType.SearchType, true)
                }
            }
        }
    }

    /**
     * Refreshes the most specific entity supplied, checked in this order: episode (needs a show),
     * season (needs a show, 150 ms delay), bundle, then show alone (500 ms delay). When nothing
     * matches, there is no request, no delay and a null entity.
     */
    private suspend fun checkPaymentState(action: CommonAction.CheckPaymentStateAction) {
        val showItem = action.tvShow
        val season = action.season
        val episode = action.episode
        val bundle = action.bundleItem

        var updatingEntity: BaseNameEntity? = null
        var dataResult: DataResult<*>? = null
        var timeout = 0L
        if (episode != null && showItem != null) {
            updatingEntity = episode
            dataResult = useCase.repository.updateSingleTvShowEpisode(episode, showItem.id, season?.id)
        } else if (season != null && showItem != null) {
            timeout = 150
            updatingEntity = season
            dataResult = useCase.repository.updateSingleTvShowSeason(season, showItem.id)
        } else if (bundle != null) {
            updatingEntity = bundle
            dataResult = useCase.repository.updateSingleBundle(bundle, useCase.model.tvShowGlobalState.type)

            // For bundles the result data is read as a BundleItem so its purchase info can be
            // copied.
            val updatedBundle: BundleItem? = dataResult.data

            val purchaseInfo = updatedBundle?.purchaseInfo
            if (purchaseInfo != null) {
                // The refreshed purchase info is written onto the bundle object the action
                // carries.
                bundle.purchaseInfo = purchaseInfo

                // Propagate the new purchase info to the tv shows cached in the current paging source
                val validationKey =
                    useCase.model.selectedSubCategory.id.toString() + PagingRequestType.TvShow + useCase.model.tvShowSearchString + useCase.model.tvShowGlobalState.type.typeId
                // The key is built the same way the paging engine stores the current list. If no
                // source is found under it, nothing is propagated.
                val source: PagingSource<*>? = useCase.pagingEngine.pagingObjectsStorage[validationKey]
                source?.dataList?.forEach {
                    // Only TvShow entries in the source are updated. Other element types are
                    // skipped.
                    when (it) {
                        is TvShow -> {
                            it.purchaseInfo = purchaseInfo
                        }
                    }
                }
            } else {
                // Without purchase info the result is discarded, so the event below falls back to
                // the original bundle.
                dataResult = null
            }
        } else if (showItem != null) {
            timeout = 500
            updatingEntity = showItem
            dataResult = useCase.repository.updateSingleTvShow(showItem)
        }

        // The episode and bundle paths keep timeout at 0, so only the season and show paths
        // actually wait.
        delay(timeout)
        useCase.masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))

        // The event carries the refreshed entity when one came back, and otherwise the entity that
        // was sent for refresh, which may be null.
        val dataResultData: BaseNameEntity? = dataResult?.data as BaseNameEntity?
        if (dataResultData == null) {
            useCase.refreshEvent(CommonEvent.RefreshPaymentStateEvent(updatingEntity))
        } else {
            useCase.refreshEvent(CommonEvent.RefreshPaymentStateEvent(dataResultData))
        }
    }
}
