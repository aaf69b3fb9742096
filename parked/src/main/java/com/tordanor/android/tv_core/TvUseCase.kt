package com.tordanor.android.tv_core

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.analytics.formAddRemoveFavoriteEvent
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.base_core.domain.tv_core.TvModel
import com.tordanor.android.base_core.domain.tv_core.TvPlayerAction
import com.tordanor.android.tv_core.entity.TvEvent

class TvUseCase {

    suspend fun onAction(action: Action) {
        when (action) {
            is TvAction.InitialAction -> {
                setupDomainEnvironments()
                formStartEvent()
            }

            is TvAction.InitialPipAction -> {
                val result =
                    getBasicChannelsList(model.selectedCategory, null, SourceDataType.DefaultType)

                refreshEvent(
                    TvEvent.StartPipEvent(result?.data),
                )
            }

            is CommonAction.CheckPaymentStateAction -> {
                // User interaction is flagged on for the repository update and turned off once it
                // completes.
                masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
                val newItem = action.bundleItem
                val channel = action.channelItem

                // Data returned by the repository update, if any update was made
                var refreshedData: BaseNameEntity? = null
                // If both items are set, the channel wins and the bundle is not updated.
                val refreshedEntity: BaseNameEntity? = when {
                    channel != null -> {
                        refreshedData = tVRepository.updateChannelItem(channel).data
                        channel
                    }

                    newItem != null -> {
                        val result = tVRepository.updateSingleBundle(newItem, model.globalTvState.type)
                        val data = result.data
                        refreshedData = data
                        // Purchase info is copied back only when the update returns some, so
                        // existing info on the bundle is never cleared.
                        if (data?.purchaseInfo != null) {
                            action.bundleItem?.purchaseInfo = data.purchaseInfo
                        }
                        newItem
                    }

                    else -> null
                }

                masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))

                // The event carries the repository's data when there is any, otherwise the item
                // that was sent in.
                if (refreshedData == null) refreshEvent(CommonEvent.RefreshPaymentStateEvent(refreshedEntity)) else refreshEvent(CommonEvent.RefreshPaymentStateEvent(refreshedData))
            }

            is TvAction.UpdateModelAction -> {
                // Capture the state before doUpdateModel replaces it, because the navigation below
                // needs the screen being left.
                val previousState = model.globalTvState
                // Scroll position is restored unless the user is leaving search.
                model.isNeedRestorePosition = previousState !is TvModel.GlobalTvModelState.SEARCH

                doUpdateModel(action.state, action.category, action.channelItem, action.backStateForStack)

                if (action.isNeedNavigate) {
                    val navAction = BrainAction.NavigateAction(
                        previousState.navValue,
                        action.state.navValue,
                        if ((action.state.type == SourceDataType.TvRentedType) || (action.state.type == SourceDataType.TvPurchasedType)) NavigationItems.MY_LIST_MAIN else action.state.navValue, null, false,
                    )
                    masterBrain.onAction(navAction)
                } else {
                    refreshEvent(TvEvent.RefreshScreenStateEvent(model.globalTvState.navValue))
                }
            }

            is TvAction.RequestChannelByNumber -> {
                getChannelByNumberFromStorage(action.number, action.isNeedDoOnlyInSelectedCategory, action.isDefaultUseCase)
            }

            is CommonAction.UpdateFavoriteStateAction -> {
                tVRepository.updateChannelFavoritesState(action.item.id, action.newValue)
                AnalyticsEngineProvider.analyticsEngine?.onEvent(formAddRemoveFavoriteEvent(action.newValue, action.item.id, AnalyticsContentType.TV))
                // The favorite change goes to both the service listeners and the screen.
                refreshServiceEvent(CommonEvent.FavoriteChangedEvent(action.newValue))
                refreshEvent(CommonEvent.FavoriteChangedEvent(action.newValue))
            }

            is TvAction.OnBackAction -> {
                onBack()
            }

            is BrainAction.SignRegAction -> {
                masterBrain.onAction(action)
            }

            is TvAction.SelectCatchupProgramAction -> {
                selectCatchupProgram(action.preSetupAction)
            }

            is TvAction.RequestPageContent -> {
                if (action.sourceDataType is SourceDataType.CategoryType) {
                    getLiveMainScreenContent(action.isNeedSeeAllButton, action.startPosition, action.validatingKey)
                } else {
                    updateTvContent(
                        if (action.sourceDataType is SourceDataType.DefaultType) model.selectedCategory else model.allCategory,
                        action.startPosition,
                        model.tvPageSize,
                        model.searchString,
                        action.validatingKey,
                    )
                }
            }

            is TvAction.SelectChannelAction -> {
                selectChannel(action.channelItem)
            }

            is TvPlayerAction -> {
                doPlayerActions(action)
            }

            is TvAction.RequestSmartCatchup -> {
                getSmartCatchUpProgrammesList()
            }

            is CommonAction.SearchAction -> {
                val searchString = action.searchString
                // Only non-empty searches are reported to analytics, but the search state is set
                // either way.
                if (!searchString.isNullOrEmpty()) {
                    AnalyticsEngineProvider.analyticsEngine?.onEvent(AnalyticsEvent.Search(AnalyticsContentType.TV, searchString))
                }
                setupSearchState(action.searchString, action.isNeedNavigate)
            }

            is TvAction.RequestChannelUrlForPip -> {
                val item = action.channelItem
                // A non-zero rewind time with a channel loads the rewind URL and returns, so the
                // real-time selection below is skipped.
                if (action.rewindTime != 0L && item != null) {
                    // Exceptions become an error result so the strategy still gets a result to
                    // handle.
                    val result = try {
                        tVRepository.getRewindTVUrl(item.channel.id, action.rewindTime)
                    } catch (ex: Exception) {
                        DataResult.error(ex.message, null, ex)
                    }
                    // With no data the rewind starts from 0 seconds.
                    rewindEngine.onUrlRewindLoadFinished(result.data?.continueUrl, result.data?.fromSec ?: 0L)
                    strategy.manageRewindTvUrl(result, item)
                    return
                }

                if (item != null) {
                    val result = try {
                        tVRepository.getTVUrl(item.channel.id)
                    } catch (ex: Exception) {
                        DataResult.error(ex.message, null, ex)
                    }

                    strategy.manageTvUrl(result, item)
                }

                // Also reached with a null item, and then the channel passed is null.
                rewindEngine.selectChannelRealTime(item?.channel)
            }
        }
    }

}
