/*
 * Turns TV actions from screens and the main frame into repository calls, changes to the shared
 * TvModel and events for collectors. onAction hands each action to onActionStep in a coroutine of
 * the domain scope. Each branch reads or updates the model, asks TVRepository for categories,
 * channels, stream URLs or catch-up programmes, and sends the outcome through refreshEvent, which
 * pairs it with the model on the main dispatcher. Navigation, errors and user-interaction state go
 * to MasterBrain as BrainActions, while stream URL results go to the current TvResultStrategy and
 * the rewind engine. Brain events clear the model, or preset the state, channel and back stack
 * before a screen opens.
 */
package com.tordanor.android.tv_core

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.analytics.formAddRemoveFavoriteEvent
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.isConnectionError
import com.tordanor.android.base_core.domain.isNoSessionError
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_core.ChannelCategory
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.base_core.domain.tv_core.TvModel
import com.tordanor.android.base_core.domain.tv_core.TvPlayerAction
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.tv_core.entity.TvEvent
import com.tordanor.android.tv_core.entity.TvModelValue
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV: the channels by category, the selected channel, search, favourites, payment state and the live and
 * rewound streams. Events go out as TvModelValue on eventFlow, on the main thread.
 */
class TvUseCase @Inject constructor(
    internal val tvRepository: TVRepository,
    internal val masterBrain: MasterBrain,
    channelModel: ChannelModel,
) : BaseUseCase {
    /**
     * Shared by every branch below: the selected category and channel, the loaded channels, the
     * search string, the screen state and the back stack all live here, and each emitted event
     * carries this instance.
     */
    val model = TvModel(channelModel)
    /**
     * Told when a rewound URL has loaded and when playback returns to real time, either on a
     * channel or on none.
     */
    internal val rewindEngine = RewindEngine()

    private val defaultScope: DefaultDomainScope = DefaultDomainScope()

    /**
     * As in the other use cases: no replay, a buffer of three, the oldest value dropped.
     */
    private val _eventFlow = MutableSharedFlow<TvModelValue>(replay = 0, extraBufferCapacity = 3, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val eventFlow: SharedFlow<TvModelValue>
        get() = _eventFlow

    /**
     * What the services that play TV outside the screens (the player's notification) listen to.
     */
    private val _serviceEventFlow = MutableSharedFlow<Event>(replay = 0, extraBufferCapacity = 3, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val serviceEventFlow: SharedFlow<Event>
        get() = _serviceEventFlow

    /**
     * Handles the results of live and rewound URL requests; setupDomainEnvironments puts it back
     * in place, and clearAll leaves strategy as it is.
     */
    private val defaultStrategy = DefaultTvResultStrategy(this)
    internal var strategy: TvResultStrategy = defaultStrategy

    /**
     * Returns at once; the action runs in a coroutine of defaultScope, so callers do not wait for
     * the repository or for event delivery.
     */
    override fun onAction(action: Action) {
        defaultScope.launch {
            SPlog.d(TAG, "TV action $action")
            onActionStep(action)
        }
    }

    /**
     * The main frame opens TV with a RequestUrlAction of its start channel; a screen with an UpdateModelAction.
     */
    override suspend fun onBrainEvent(event: Event) {
        SPlog.d(TAG, "brain event $event")
        // Other brain events and other preset actions are ignored.
        when (event) {
            is BrainEvent.PreNavigationClearingEvent, is BrainEvent.ClearEvent -> clearAll()
            is BrainEvent.PreNavigationSetupEvent -> when (val action = event.action) {
                is TvAction.UpdateModelAction -> doUpdateModel(action.state, action.category, action.channelItem, action.backStateForStack)
                is CommonAction.RequestUrlAction -> {
                    model.globalTvState = TvModel.GlobalTvModelState.PLAYER
                    // A RequestUrlAction with no id leaves the channel already selected in place.
                    action.id?.let { model.selectedChannelItem = tvRepository.getChannelItemById(it) }
                }
            }
        }
    }

    /**
     * Handles one action by type; an action that matches no branch does nothing.
     */
    private suspend fun onActionStep(action: Action) {
        when (action) {
            is TvAction.InitialAction -> {
                setupDomainEnvironments()
                formStartEvent()
            }

            is TvAction.InitialPipAction -> {
                // Always asks for the DefaultType channels of the selected category, whatever the
                // screen state; if the request fails, the main frame gets the error and
                // StartPipEvent carries null data.
                val result =
                    getBasicChannelsList(model.selectedCategory, null, SourceDataType.DefaultType)

                refreshEvent(
                    TvEvent.StartPipEvent(result.data),
                )
            }

            is CommonAction.CheckPaymentStateAction -> {
                // Marks a user interaction as running for the length of the repository update; the
                // matching false follows once the update returns.
                masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
                val bundle = action.bundleItem
                val channel = action.channelItem

                // Data returned by the repository update, if any update was made
                var refreshedData: BaseNameEntity? = null
                // A channel takes precedence over a bundle when the action carries both; with
                // neither, no update is made and the entity stays null.
                val refreshedEntity: BaseNameEntity? = when {
                    channel != null -> {
                        refreshedData = tvRepository.updateChannelItem(channel).data
                        channel
                    }

                    bundle != null -> {
                        val data = tvRepository.updateSingleBundle(bundle, model.globalTvState.type).data
                        refreshedData = data
                        // Copies the fresh purchase info onto the bundle the action holds, so
                        // anyone keeping that object sees the new payment state.
                        if (data?.purchaseInfo != null) {
                            action.bundleItem?.purchaseInfo = data.purchaseInfo
                        }
                        bundle
                    }

                    else -> null
                }

                masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))

                // Sends the repository's refreshed data when there is some, and otherwise the item
                // the action carried; with neither, the event carries null.
                if (refreshedData == null) refreshEvent(CommonEvent.RefreshPaymentStateEvent(refreshedEntity)) else refreshEvent(CommonEvent.RefreshPaymentStateEvent(refreshedData))
            }

            is TvAction.UpdateModelAction -> {
                val previousState = model.globalTvState
                // The restore flag is false only when the state before this change was SEARCH.
                model.isNeedRestorePosition = previousState !is TvModel.GlobalTvModelState.SEARCH

                doUpdateModel(action.state, action.category, action.channelItem, action.backStateForStack)

                if (action.isNeedNavigate) {
                    // The third argument is MY_LIST_MAIN for rented or purchased sources and the
                    // target state's own nav value for every other type.
                    val navAction = BrainAction.NavigateAction(
                        previousState.navValue,
                        action.state.navValue,
                        if ((action.state.type == SourceDataType.TvRentedType) || (action.state.type == SourceDataType.TvPurchasedType)) NavigationItems.MY_LIST_MAIN else action.state.navValue, null, false,
                    )
                    masterBrain.onAction(navAction)
                } else {
                    // Without navigation the current screen is only told to refresh, with the nav
                    // value of the state just set.
                    refreshEvent(TvEvent.RefreshScreenStateEvent(model.globalTvState.navValue))
                }
            }

            is TvAction.RequestChannelByNumber -> {
                // Shown for completeness; the lookup and any selection happen in
                // getChannelByNumberFromStorage.
                getChannelByNumberFromStorage(action.number, action.isNeedDoOnlyInSelectedCategory, action.isDefaultUseCase)
            }

            is CommonAction.UpdateFavoriteStateAction -> {
                // The repository is updated before analytics and both flows; the service flow is
                // told before the screens.
                tvRepository.updateChannelFavoritesState(action.item.id, action.newValue)
                AnalyticsEngineProvider.analyticsEngine?.onEvent(formAddRemoveFavoriteEvent(action.newValue, action.item.id, AnalyticsContentType.TV))
                refreshServiceEvent(CommonEvent.FavoriteChangedEvent(action.newValue))
                refreshEvent(CommonEvent.FavoriteChangedEvent(action.newValue))
            }

            is TvAction.OnBackAction -> {
                onBack()
            }

            is BrainAction.SignRegAction -> {
                // Passed on to the main frame as it came.
                masterBrain.onAction(action)
            }

            is TvAction.SelectCatchupProgramAction -> {
                selectCatchupProgram(action.preSetupAction)
            }

            is TvAction.RequestPageContent -> {
                // CategoryType pages category rows; DefaultType pages the selected category; any
                // other type pages the category held as allCategory, filtered by the stored search
                // string.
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
                // Analytics gets only non-empty searches, but a null or empty string still sets
                // the search state below.
                if (!searchString.isNullOrEmpty()) {
                    AnalyticsEngineProvider.analyticsEngine?.onEvent(AnalyticsEvent.Search(AnalyticsContentType.TV, searchString))
                }
                setupSearchState(action.searchString, action.isNeedNavigate)
            }

            is TvAction.RequestChannelUrlForPip -> {
                val item = action.channelItem
                // A non-zero rewind time asks for a rewound URL; for example rewindTime 0 with a
                // channel skips this block and takes the live path.
                if (action.rewindTime != 0L && item != null) {
                    val result = try {
                        tvRepository.getRewindTVUrl(item.channel.id, action.rewindTime)
                    } catch (ex: Exception) {
                        // A thrown exception becomes an error result, so the rewind engine and the
                        // strategy still get a call.
                        DataResult.error(ex.message, null, ex)
                    }
                    // A missing start time is passed as 0; the early return keeps the rewind
                    // engine from being sent back to real time.
                    rewindEngine.onUrlRewindLoadFinished(result.data?.continueUrl, result.data?.fromSec ?: 0L)
                    strategy.manageRewindTvUrl(result, item)
                    return
                }

                if (item != null) {
                    val result = try {
                        tvRepository.getTVUrl(item.channel.id)
                    } catch (ex: Exception) {
                        DataResult.error(ex.message, null, ex)
                    }

                    strategy.manageTvUrl(result, item)
                }

                // Reached for live requests and for a null channel; with no channel, no URL is
                // requested and the rewind engine is given null.
                rewindEngine.selectChannelRealTime(item?.channel)
            }
        }
    }

    /**
     * Wraps the event with the model and emits on the main dispatcher; with DROP_OLDEST the emit
     * never suspends, and with no replay an event sent while nobody collects is lost.
     */
    internal suspend fun refreshEvent(value: Event) {
        withContext(Dispatchers.Main) {
            _eventFlow.emit(TvModelValue(model, value))
        }
    }

    /**
     * Same delivery as refreshEvent, but the event goes out without the model.
     */
    private suspend fun refreshServiceEvent(value: Event) {
        withContext(Dispatchers.Main) {
            _serviceEventFlow.emit(value)
        }
    }

    /**
     * A screen starts with the default strategy and the server's categories; failed categories leave none.
     */
    private suspend fun setupDomainEnvironments() {
        strategy = defaultStrategy
        model.categories = tvRepository.getChannelCategories().data.orEmpty()
    }

    /**
     * The channels of the selected category, the first one selected when none is, then StartEvent.
     */
    private suspend fun formStartEvent() {
        // When the channels request fails, the error has already gone to the main frame and no
        // StartEvent is sent.
        val channels = getBasicChannelsList(model.selectedCategory, null, model.globalTvState.type).data ?: return
        model.channels = channels
        // A channel set earlier, for example by a RequestUrlAction from the main frame, is kept.
        if (model.selectedChannelItem == null) {
            model.selectedChannelItem = channels.firstOrNull()
        }
        refreshEvent(TvEvent.StartEvent(model.categories, channels, model.selectedChannelItem))
    }

    /**
     * An error goes to the main frame, and the result back to the caller either way.
     */
    private suspend fun getBasicChannelsList(category: ChannelCategory?, searchString: String?, type: SourceDataType): DataResult<List<ChannelItem>> {
        val result = tvRepository.getChannels(category, searchString, type)
        if (result.requestStatus is RequestStatus.ERROR) {
            masterBrain.onAction(BrainAction.ErrorAction(result))
        }
        return result
    }

    /**
     * A null category or channel keeps the one selected; backStateForStack is pushed for back.
     */
    private fun doUpdateModel(state: TvModel.GlobalTvModelState, category: ChannelCategory?, channelItem: ChannelItem?, backStateForStack: NavigationItems?) {
        model.globalTvState = state
        category?.let { model.selectedCategory = it }
        channelItem?.let { model.selectedChannelItem = it }
        // Every call with a value pushes it again, so the same screen can appear in the stack more
        // than once.
        backStateForStack?.let { model.backStack.addLast(it) }
    }

    /**
     * Looks in the channels the selected category showed, or in all the channels loaded.
     */
    private suspend fun getChannelByNumberFromStorage(number: Int, isNeedDoOnlyInSelectedCategory: Boolean, isDefaultUseCase: Boolean) {
        // With several channels of the same number, the first in list order wins; for example
        // numbers 1, 5, 5 give the first 5.
        val channels = if (isNeedDoOnlyInSelectedCategory) model.channels else tvRepository.getStoredChannels()
        val channelItem = channels.firstOrNull { it.number == number }
        // Selection happens only for the default use case; the event below is sent either way,
        // with null when no channel has that number.
        if (isDefaultUseCase && channelItem != null) {
            selectChannel(channelItem)
        }
        refreshEvent(TvEvent.ChannelByNumberEvent(channelItem))
    }

    /**
     * Back goes to the screen last pushed, or HOME.
     */
    private suspend fun onBack() {
        val current = model.globalTvState.navValue
        // An empty stack falls back to HOME.
        val previous = model.backStack.removeLastOrNull() ?: NavigationItems.HOME
        listOf(TvModel.GlobalTvModelState.PLAYER, TvModel.GlobalTvModelState.MAIN, TvModel.GlobalTvModelState.LIST(), TvModel.GlobalTvModelState.SEARCH)
            .firstOrNull { it.navValue == previous }?.let { model.globalTvState = it }
        masterBrain.onAction(BrainAction.NavigateAction(current, previous, previous.getFeatureGlobalItem(), null))
    }

    /**
     * Opens the catch-up player and passes preSetupAction along as its arguments.
     */
    private suspend fun selectCatchupProgram(preSetupAction: Action?) {
        masterBrain.onAction(
            BrainAction.NavigateAction(
                fromState = model.globalTvState.navValue,
                toState = NavigationItems.CATCH_UP_PLAYER,
                type = NavigationItems.CATCH_UP_PLAYER.getFeatureGlobalItem(),
                argumentsAction = preSetupAction,
            )
        )
    }

    /**
     * A page of category rows from startPosition, each with its channels.
     */
    private suspend fun getLiveMainScreenContent(isNeedSeeAllButton: Boolean, startPosition: Int, validatingKey: String) {
        // Pages over the categories, for example startPosition 4 and a page size of 3 give the
        // categories at indexes 4 to 6; each needs its own channels request.
        val rows = model.categories.drop(startPosition).take(model.tvPageSize).map { category ->
            category to (getBasicChannelsList(category, null, SourceDataType.CategoryType).data ?: return)
        }
        refreshEvent(TvEvent.MainScreenContentEvent(rows, isNeedSeeAllButton, startPosition, validatingKey))
    }

    private suspend fun updateTvContent(category: ChannelCategory?, startPosition: Int, pageSize: Int, searchString: String?, validatingKey: String) {
        // The full list is fetched and paged here; a failed request sends no page event.
        val channels = getBasicChannelsList(category, searchString, model.globalTvState.type).data ?: return
        // model.channels only holds the unfiltered channels of the selected category, which number
        // lookups within the category rely on.
        if (category == model.selectedCategory && searchString.isNullOrEmpty()) {
            model.channels = channels
        }
        // For example startPosition 20 and pageSize 10 give items 20 to 29; a start past the end
        // gives an empty page.
        refreshEvent(TvEvent.PageContentEvent(channels.drop(startPosition).take(pageSize), startPosition, validatingKey))
    }

    /**
     * On the player the channel selected also starts playing, live.
     */
    private suspend fun selectChannel(channelItem: ChannelItem?) {
        model.selectedChannelItem = channelItem
        // The screen hears of the new selection before any URL is requested.
        refreshEvent(TvEvent.RefreshSelectedChannelEvent(channelItem))
        if (model.globalTvState is TvModel.GlobalTvModelState.PLAYER) {
            // Uses a rewind time of 0, so playback starts live.
            onActionStep(TvAction.RequestChannelUrlForPip(channelItem, 0L))
        }
    }

    private suspend fun doPlayerActions(action: TvPlayerAction) {
        // A rewind uses its own time and Live uses 0; both then request a URL for the channel
        // already selected.
        val rewindTime = when (action) {
            is TvPlayerAction.RewindAction -> action.rewindTime
            TvPlayerAction.LiveAction -> 0L
        }
        onActionStep(TvAction.RequestChannelUrlForPip(model.selectedChannelItem, rewindTime))
    }

    /**
     * The selected channel's catch-up programmes, the newest first.
     */
    private suspend fun getSmartCatchUpProgrammesList() {
        // With no channel selected, nothing is requested and no event is sent.
        val channel = model.selectedChannelItem?.channel ?: return
        val result = tvRepository.refreshCatchupProgrammsByChannelId(channel.id)
        if (result.requestStatus is RequestStatus.ERROR) {
            masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        // Groups are taken in descending key order and each group's list reversed; for example {1:
        // [a, b], 2: [c, d]} gives [d, c, b, a].
        val programmes = result.data.orEmpty().toSortedMap(reverseOrder()).values.flatMap { it.reversed() }
        refreshEvent(TvEvent.SmartCatchupEvent(programmes))
    }

    /**
     * Search opens the search screen, or shows its results on the screen the user is on.
     */
    private suspend fun setupSearchState(searchString: String?, isNeedNavigate: Boolean) {
        val previous = model.globalTvState
        model.searchString = searchString
        // The previous screen is pushed only when leaving a non-search state, so a run of searches
        // leaves a single back entry.
        doUpdateModel(TvModel.GlobalTvModelState.SEARCH, null, null, previous.navValue.takeIf { previous !is TvModel.GlobalTvModelState.SEARCH })
        if (isNeedNavigate) {
            masterBrain.onAction(BrainAction.NavigateAction(previous.navValue, NavigationItems.TV_SEARCH, NavigationItems.TV_SEARCH.getFeatureGlobalItem(), null))
        } else {
            // Without navigation, the first page of search results over all channels goes to the
            // screen already showing.
            updateTvContent(model.allCategory, 0, model.tvPageSize, searchString, "")
        }
    }

    /**
     * Only connection and session errors reach the main frame.
     */
    internal suspend fun noConnectionNoSessionErrorProcessing(dataResult: DataResult<Any>) {
        // A result whose status is not ERROR gives a null error here; errors of other kinds are
        // left to the caller.
        val error = (dataResult.requestStatus as? RequestStatus.ERROR)?.internalError
        if (isConnectionError(error) || isNoSessionError(error)) {
            masterBrain.onAction(BrainAction.ErrorAction(dataResult))
        }
    }

    /**
     * Clears the model and sends the rewind engine back to real time with no channel.
     */
    fun clearAll() {
        SPlog.d(TAG, "clear")
        model.clear()
        rewindEngine.selectChannelRealTime(null)
    }

    private companion object {
        const val TAG = "TV_CORE_usecase"
    }
}
