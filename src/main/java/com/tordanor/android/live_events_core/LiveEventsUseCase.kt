/*
 * Holds the domain logic for the live events screens. Each UI action runs in its own coroutine and
 * changes the shared LiveEventsModel: its state, the selected event and a stack of previous
 * navigation items. It starts paged loading through PagingEngine, whose request lambdas call the
 * repository. Results go out on eventFlow on the main dispatcher. MasterBrain receives navigation,
 * error and user-interaction actions, and its pre-navigation events reset or preset the model.
 * formStartEvent, started by InitialAction, then reads that model to decide whether list data,
 * category rows or both are requested.
 */
package com.tordanor.android.live_events_core

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.LIVE_EVENTS_GROUP
import com.tordanor.android.base_core.domain.MY_LIST_GROUP
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.getDataSourceNameForLiveEvents
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.isConnectionError
import com.tordanor.android.base_core.domain.isNoSessionError
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.request_model.BaseSortByValues
import com.tordanor.android.base_core.domain.request_model.BaseSortOrderValues
import com.tordanor.android.base_core.paging.ErrorPagingWrapper
import com.tordanor.android.base_core.paging.PagingEngine
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingWrapper
import com.tordanor.android.base_core.paging.SuccessPagingWrapper
import com.tordanor.android.base_core.paging.default_environment.DefaultPagingOptions
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.live_events_core.entity.LiveEventsRowContentItem
import com.tordanor.android.live_events_core.entity.LiveEventsRowPagingItem
import com.tordanor.android.live_events_core.entity.PlayerMode
import com.tordanor.android.live_events_core.paging.getLiveEventPaging
import com.tordanor.android.live_events_core.paging.getRowsTypePaging
import dagger.Reusable
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Reusable-scoped use case, so one instance may be shared by several injection points within a
 * component. Every instance owns its own model, scope and paging engine.
 */
@Reusable
class LiveEventsUseCase @Inject constructor(
    internal val repository: LiveEventsRepository,
    internal val masterBrain: MasterBrain
) : BaseUseCase {
    /**
     * Every launch in onAction and every paging request uses this scope, so all work started by
     * this class lives in it.
     */
    private val scope = DefaultDomainScope()
    /**
     * A single engine serves both the flat list paging (requestData) and the category rows paging
     * (requestDataCategory). clearAll resets it.
     */
    private val pagingEngine =
        PagingEngine<BaseIdEntity>(DefaultPagingOptions(), maxDataContainerPool = 4)
    /**
     * Mutable state shared by every action coroutine. It is read back on each emit, because
     * refreshEvent sends this same model with each event.
     */
    val model = LiveEventsModel()

    /**
     * With replay 0, a collector that subscribes late never sees earlier events. With 3 extra
     * slots and DROP_OLDEST, emit never suspends. A burst of more than 3 unread events loses the
     * oldest ones.
     */
    private val _eventFlow = MutableSharedFlow<LiveEventsModelValue>(
        replay = 0,
        extraBufferCapacity = 3,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val eventFlow: SharedFlow<LiveEventsModelValue> = _eventFlow

    /**
     * Delegates to the paging engine and returns its result unchanged.
     */
    fun linkPagingSystem() = pagingEngine.linkPagingSystem()

    /**
     * Pairs the current model with the event and emits on the main dispatcher, so collectors get
     * values on the main thread.
     */
    private suspend fun refreshEvent(event: Event) {
        withContext(Dispatchers.Main) {
            _eventFlow.emit(LiveEventsModelValue(model, event))
        }
    }

    /**
     * Each action starts a new coroutine. Two quick actions can therefore interleave at their
     * suspension points while both write the same model.
     */
    override fun onAction(action: Action) {
        scope.launch {
            SPlog.d("LIVE_EVENTS_core", "action $action")
            when {
                // InitialAction is compared by equality rather than by type, so it is expected to
                // be a single instance.
                action == LiveEventsAction.InitialAction -> {
                    formStartEvent()
                }
                // The user-interaction flag is raised around the repository call and lowered after
                // the refresh event is emitted. If the repository returns no data, the original
                // event is sent back unchanged.
                action is CommonAction.CheckPaymentStateAction -> {
                    val liveEvent = action.liveEvent
                    if (liveEvent != null) {
                        masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
                        val result = repository.updateSingleLiveEvent(liveEvent)
                        val updatedLiveItem = result.data ?: liveEvent
                        refreshEvent(CommonEvent.RefreshPaymentStateEvent(updatedLiveItem))
                        masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))
                    }
                }
                // The selection is stored before the event is emitted, so collectors that read the
                // model see the new item.
                action is LiveEventsAction.SelectItemAction -> {
                    model.selectedItem = action.liveEvent
                    refreshEvent(LiveEventsEvent.RefreshSelectedItemEvent(action.liveEvent))
                }
                // A null selectItem keeps the current selection. onBack then reads it when
                // building the previous state.
                action is LiveEventsAction.OnBackAction -> {
                    if (action.selectItem != null) {
                        model.selectedItem = action.selectItem
                    }
                    onBack(isWithNavigate = action.isWithNavigate)
                }
                action is BrainAction.SignRegAction -> {
                    masterBrain.onAction(action)
                }
                // The selection is cleared and the given state is applied before restarting list
                // paging, because requestData reads model.state.
                action is LiveEventsAction.RefreshDataAction -> {
                    model.selectedItem = null
                    model.state = action.state
                    requestData()
                }
                // oldState is captured before doUpdateModel replaces it, so the navigate call gets
                // the screen being left as its from item.
                action is LiveEventsAction.UpdateModelAction -> {
                    val oldState = model.state
                    doUpdateModel(action.state, action.selectItem, action.newStackItem)

                    if (action.isWithNavigate) {
                        navigate(null, oldState.navItem, action.state.navItem)
                    } else {
                        refreshEvent(LiveEventsEvent.RefreshScreenEvent(model.state.navItem))
                    }
                }
                // Turning rewind off loads the live URL and switches to Live. Turning it on loads
                // a rewind URL only when a start time is given, but switches the player mode to
                // Rewind either way.
                action is LiveEventsAction.SelectRewindMode -> {
                    if (!action.isNeedActivateMode) {
                        getLiveEventUrl(model.selectedItem?.id)
                        refreshEvent(LiveEventsEvent.RefreshPlayerMode(PlayerMode.Live))
                    } else {
                        if (action.initialRewindTime != null) {
                            getLiveEventRewindUrl(model.selectedItem?.id, action.initialRewindTime)
                        }
                        refreshEvent(LiveEventsEvent.RefreshPlayerMode(PlayerMode.Rewind))
                    }
                }
                // Uses the selected item's id. Without a selection, getLiveEventRewindUrl does
                // nothing.
                action is LiveEventsAction.RewindToAction -> {
                    getLiveEventRewindUrl(model.selectedItem?.id, action.time)
                }
                action is LiveEventsAction.SelectLiveMode -> {
                    getLiveEventUrl(model.selectedItem?.id)
                    refreshEvent(LiveEventsEvent.RefreshPlayerMode(PlayerMode.Live))
                }
                // The URL is loaded for action.id, but the emitted PlayerItem takes its name from
                // model.selectedItem. With no selection nothing is emitted.
                action is CommonAction.RequestUrlAction -> {
                    getLiveEventUrl(action.id)
                }
                // Moves the model into a Search state. Example: from Main on a phone with
                // isNeedNavigate false, a refresh screen event for LIVE_EVENTS_SEARCH is emitted
                // and then list paging starts with the new query.
                action is CommonAction.SearchAction -> {
                    val oldState = model.state
                    var isHomeNeedRefresh = false
                    model.selectedItem = null
                    // The screen being left is pushed as a previous global state only when
                    // entering search from a non-search state and the action carries a new stack
                    // item. A search within search pushes nothing.
                    if (oldState !is LiveEventsState.Search && action.newGlobalMovieStackItem != null) {
                        model.addPreviousGlobalState(oldState.navItem)
                    }
                    // Only a Main state on a non-TV device needs the explicit screen refresh in
                    // the non-navigating branch.
                    if ((oldState is LiveEventsState.Main && !AppConfigProvider.config.isTvBox)) {
                        isHomeNeedRefresh = true
                    }
                    // Read before the state is replaced, so onBack can restore the status that was
                    // active before search; a search within search keeps it. A search always starts
                    // with LIVE_SOON.
                    if (oldState !is LiveEventsState.Search) model.previousSelectedStatus = model.state.eventStatus
                    // A null search string becomes an empty query.
                    model.state = LiveEventsState.Search(
                        type = SourceDataType.SearchType,
                        q = action.searchString ?: "",
                        eventStatus = LiveEventStatus.LIVE_SOON
                    )
                    // When navigating, data loading is left to the target screen's start.
                    // Otherwise the list is requested here for the new Search state.
                    if (action.isNeedNavigate) {
                        navigate(null, oldState.navItem, model.currentState.navItem)
                    } else {
                        if (isHomeNeedRefresh) {
                            refreshEvent(
                                LiveEventsEvent.RefreshScreenEvent(
                                    NavigationItems.LIVE_EVENTS_SEARCH
                                )
                            )
                        }
                        requestData()
                    }
                }
                // Works like getLiveEventUrl but takes the id and name from the action, so it
                // works without a selected item. Any error still produces a VideoEvent, whose
                // mediaUrl is null.
                action is LiveEventsAction.RequestUrlForPip -> {
                    if (action.liveEvent != null) {
                        val urlResult =
                            try {
                                repository.getLiveEventUrl(action.liveEvent.id)
                            } catch (e: java.lang.Exception) {
                                DataResult.error<MediaUrl>(e.message, data = null, exception = e)
                            }

                        if (urlResult.requestStatus is RequestStatus.ERROR) {
                            noConnectionNoSessionErrorProcessing(urlResult)
                        }
                        refreshEvent(
                            CommonEvent.VideoEvent(
                                PlayerItem(
                                    videoName = action.liveEvent.name ?: "",
                                    dataSourceName = getDataSourceNameForLiveEvents(
                                        model.currentState.type,
                                        ""
                                    ),
                                    mediaUrl = urlResult.data,
                                    dataId = urlResult.data?.id,
                                    type = MediaStatisticsType.LIVE_EVENT,
                                    isTimeShifted = false,
                                    isNeedAutoPlay = false
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Page request passed to the list paging. It maps a repository page into a success wrapper, or
     * on failure reports the error to MasterBrain and returns an error wrapper.
     */
    private val liveEventRequest: suspend (
        pageNumber: Int,
        pageSize: Int,
        status: LiveEventStatus?,
        isCategoryLoad: Boolean,
        type: SourceDataType,
        sortType: BaseSortByValues,
        sortOrder: BaseSortOrderValues,
        q: String
    ) -> PagingWrapper<LiveEvent> =
        { pageNumber, pageSize, status, isCategoryLoad, type, sortType, sortOrder, q ->

            val liveEventsResult = try {
                // favorite is true only for the purchased source type, so that type is loaded
                // through the same endpoint with a flag.
                repository.getLiveEvents(
                    pageNumber = pageNumber,
                    pageSize = pageSize,
                    isLoadCategory = isCategoryLoad,
                    orderBy = sortOrder.value,
                    sortBy = sortType.value,
                    q = q,
                    favorite = type == SourceDataType.LiveEventsPurchasedType,
                    status = status
                )
            } catch (e: Exception) {
                // Cancellation is not reported to Crashlytics, because it comes from the coroutine
                // being cancelled and is not a failure.
                if (e !is CancellationException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                e.printStackTrace()

                DataResult.error<Content<LiveEvent>>(e.message, data = null, exception = e)
            }

            if (liveEventsResult.requestStatus == RequestStatus.SUCCESS) {
                // Missing page fields fall back to defaults. With a null body the result is an
                // empty first page with isFirst and isLast false and totalCount 0.
                SuccessPagingWrapper(
                    isFirst = liveEventsResult.data?.first ?: false,
                    isLast = liveEventsResult.data?.last ?: false,
                    elements = liveEventsResult.data?.content ?: emptyList(),
                    currentPage = liveEventsResult.data?.number ?: 0,
                    totalCount = liveEventsResult.data?.totalElements ?: 0
                )
            } else {
                // Any non-success status is reported, and the error wrapper keeps the requested
                // page number.
                masterBrain.onAction(BrainAction.ErrorAction(liveEventsResult))
                ErrorPagingWrapper<LiveEvent>(pageNumber)
            }
        }

    /**
     * Row request passed to the category paging. It loads the content for a batch of category rows
     * on the IO dispatcher.
     */
    private val categoryContentRequest: suspend (
        categoryPage: Int,
        categories: List<LiveEventsRowPagingItem>,
        isCategoryRowFocused: Boolean,
        isTvBox: Boolean,
        isLoadAndSharedPrevious: Boolean,
        countRowInRequest: Int
    ) -> PagingWrapper<LiveEventsRowContentItem<BaseIdEntity>> =
        { categoryPage, categories, isCategoryRowFocused, isTvBox, isLoadAndSharedPrevious, countRowInRequest ->
            // isCategoryRowFocused is not used by the row content loading
            withContext(Dispatchers.IO) {
                // The use case itself is passed in, so the loader can use its repository and
                // masterBrain.
                loadCategoryContent(
                    categories,
                    isTvBox,
                    isLoadAndSharedPrevious,
                    categoryPage,
                    countRowInRequest,
                    this@LiveEventsUseCase
                )
            }
        }

    /**
     * Each of the three handled events first resets the model and paging. The setup event then
     * presets the model for the screen about to open, before InitialAction starts data loading.
     */
    override suspend fun onBrainEvent(event: Event) {
        when (event) {
            is BrainEvent.PreNavigationClearingEvent -> {
                clearAll()
            }
            is BrainEvent.PreNavigationSetupEvent -> {
                clearAll()
                val action = event.action
                when (action) {
                    is LiveEventsAction.UpdateModelAction -> {
                        doUpdateModel(
                            action.state,
                            action.selectItem,
                            action.newStackItem
                        )
                    }
                    is CommonAction.ExternalAction -> {
                        // Builds a placeholder event from the external direction. A missing
                        // channel id becomes -1 and missing text fields become empty strings. HOME
                        // is pushed as the previous global state.
                        val state = LiveEventsState.Main()
                        val selectedLiveEvent = LiveEvent(
                            id = action.udpDirection?.channelId ?: -1,
                            isFavorite = true,
                            name = action.udpDirection?.itemName ?: "",
                            imageUrl = action.udpDirection?.logoUrl ?: "",
                            desc = action.udpDirection?.videoProgress
                        )
                        doUpdateModel(state, selectedLiveEvent, NavigationItems.HOME)
                    }
                }
            }
            is BrainEvent.ClearEvent -> {
                clearAll()
            }
        }
    }

    /**
     * Returns the model to a fresh Main state with no selection and an empty navigation stack, and
     * drops all paging data.
     */
    private fun clearAll() {
        model.state = LiveEventsState.Main()
        pagingEngine.clearPaging()
        model.selectedItem = null
        model.clearStateStack()
    }

    /**
     * Does nothing without a selected item. A null id yields an error result without a message,
     * which goes through the same error processing as a failed request. A VideoEvent is still
     * emitted, with a null mediaUrl.
     */
    private suspend fun getLiveEventUrl(id: Int?) {
        val liveEvent = model.selectedItem
        if (liveEvent != null) {
            val urlResult =
                try {
                    if (id == null) DataResult.error<MediaUrl>(message = null, data = null)
                    else repository.getLiveEventUrl(id)
                } catch (e: java.lang.Exception) {
                    DataResult.error<MediaUrl>(e.message, data = null, exception = e)
                }

            if (urlResult.requestStatus is RequestStatus.ERROR) {
                noConnectionNoSessionErrorProcessing(urlResult)
            }
            refreshEvent(
                CommonEvent.VideoEvent(
                    PlayerItem(
                        videoName = liveEvent.name ?: "",
                        dataSourceName = getDataSourceNameForLiveEvents(model.currentState.type, ""),
                        mediaUrl = urlResult.data,
                        dataId = urlResult.data?.id,
                        type = MediaStatisticsType.LIVE_EVENT,
                        isTimeShifted = false,
                        isNeedAutoPlay = false
                    )
                )
            )
        }
    }

    /**
     * Same flow as getLiveEventUrl, but asks for a URL starting at startTime and marks the
     * PlayerItem with isFromStart.
     */
    private suspend fun getLiveEventRewindUrl(id: Int?, startTime: Long) {
        val liveEvent = model.selectedItem
        if (liveEvent != null) {
            val urlResult =
                try {
                    if (id == null) DataResult.error<MediaUrl>(message = null, data = null)
                    else repository.getLiveEventRewindUrl(id, startTime)
                } catch (e: java.lang.Exception) {
                    DataResult.error<MediaUrl>(e.message, data = null, exception = e)
                }

            if (urlResult.requestStatus is RequestStatus.ERROR) {
                noConnectionNoSessionErrorProcessing(urlResult)
            }
            refreshEvent(
                CommonEvent.VideoEvent(
                    PlayerItem(
                        videoName = liveEvent.name ?: "",
                        dataSourceName = getDataSourceNameForLiveEvents(model.currentState.type, ""),
                        mediaUrl = urlResult.data,
                        dataId = urlResult.data?.id,
                        type = MediaStatisticsType.LIVE_EVENT,
                        isTimeShifted = false,
                        isNeedAutoPlay = false,
                        isFromStart = true
                    )
                )
            )
        }
    }

    /**
     * Forwards only connection and no-session errors to MasterBrain. Other errors are not reported
     * here. Callers must check for ERROR first, since the cast throws for any other status.
     */
    private suspend fun noConnectionNoSessionErrorProcessing(dataResult: DataResult<out Any>) {
        val error = dataResult.requestStatus as RequestStatus.ERROR
        if (isConnectionError(error.internalError)) {
            masterBrain.onAction(BrainAction.ErrorAction(dataResult))
        } else if (isNoSessionError(error.internalError)) {
            masterBrain.onAction(BrainAction.ErrorAction(dataResult))
        }
    }

    /**
     * Starts list paging for the current state, sorted by start time ascending. The boolean
     * argument is true only when the previous global state is HOME or MY_LIST_MAIN and there is no
     * previous active state item.
     */
    private fun requestData() {
        val state = model.state
        SPlog.d("LIVE_EVENTS_CORE_usecase", " request for dataType ${state.type} ${model.previousGlobalState == NavigationItems.HOME || model.previousGlobalState == NavigationItems.MY_LIST_MAIN}")
        pagingEngine.getLiveEventPaging(
            scope,
            state.type,
            PagingRequestType.LiveEvent,
            BaseSortByValues.START_TIME,
            BaseSortOrderValues.ASC,
            false,
            state.eventStatus,
            liveEventRequest,
            (model.previousGlobalState == NavigationItems.HOME || model.previousGlobalState == NavigationItems.MY_LIST_MAIN) &&
                model.previousActiveStateItem == null,
            null,
            null,
            state.q
        )
    }

    /**
     * The flag is passed straight to the row paging. formStartEvent always passes true.
     */
    private fun requestDataCategory(isNeedDropPrevObjectForType: Boolean) {
        SPlog.d("LIVE_EVENTS_CORE_usecase", " request for category rows ")
        pagingEngine.getRowsTypePaging(
            coroutineScope = scope,
            pagingRequest = categoryContentRequest,
            isForEvent = true,
            isNeedDropPrevObjectForType = isNeedDropPrevObjectForType,
            isPreloadDetailsRequestEnabled = AppConfigProvider.config.isLiveEventsRecordsEnable
        )
    }

    /**
     * Applies the state and selection, then adjusts the stack. A non-null item different from the
     * top is pushed. A null item pops the top. An item equal to the top, or null while the stack
     * is empty, leaves the stack unchanged.
     */
    private fun doUpdateModel(
        state: LiveEventsState,
        selectItem: LiveEvent?,
        newStackItem: NavigationItems?
    ) {
        model.state = state
        model.selectedItem = selectItem

        if (model.previousGlobalState != newStackItem) {
            if (newStackItem != null) {
                model.addPreviousGlobalState(newStackItem)
            } else {
                model.removeStateLastFromStack()
            }
        }
    }

    /**
     * Rebuilds the previous live events state from the stack, or leaves the feature. Example: on a
     * TV box, previous LIVE_EVENTS_MAIN and a Search with query "x" and a saved status S give a
     * lookup with DefaultType, an empty query and status S. The saved status is then cleared.
     */
    private suspend fun onBack(
        isWithNavigate: Boolean
    ) {
        // An empty stack is treated as returning to LIVE_EVENTS_MAIN.
        val prevGlobalState = model.previousGlobalState ?: NavigationItems.LIVE_EVENTS_MAIN
        val currentFullState = model.currentState

        if (LIVE_EVENTS_GROUP.contains(prevGlobalState)) {
            // True for any other live events screen, and on non-TV devices also for
            // LIVE_EVENTS_MAIN. In those cases the current type, query and status are carried into
            // the restored state.
            val isNotSearchFromMain =
                (prevGlobalState != NavigationItems.LIVE_EVENTS_LIST && prevGlobalState != NavigationItems.LIVE_EVENTS_MAIN) ||
                    ((!AppConfigProvider.config.isTvBox && prevGlobalState == NavigationItems.LIVE_EVENTS_MAIN))
            // The saved status replaces the current one only on the search-from-main path, with a
            // non-empty query and a saved value. Every other case keeps the current status.
            val eventStatus = model.previousSelectedStatus
            val prevState = model.getStateByNavAndDataType(
                prevGlobalState,
                if (isNotSearchFromMain) currentFullState.type else SourceDataType.DefaultType,
                if (isNotSearchFromMain) currentFullState.q else "",
                if (isNotSearchFromMain || currentFullState.q.isEmpty() || eventStatus == null) currentFullState.eventStatus else eventStatus
            ) ?: LiveEventsState.Main(
                LiveEventStatus.LIVE_SOON,
                SourceDataType.DefaultType,
                ""
            )
            if (!isNotSearchFromMain) {
                model.previousSelectedStatus = null
            }
            // Passing null pops the stack item that was just used as prevGlobalState.
            doUpdateModel(prevState, model.selectedItem, null)
            if (isWithNavigate) {
                navigate(null, currentFullState.navItem, prevState.navItem)
            } else {
                refreshEvent(LiveEventsEvent.RefreshScreenEvent(model.currentState.navItem))
            }
        } else {
            // My list targets get a SelectAction preset, so the target opens with the current type
            // and selection. Other targets navigate with no preset action.
            if (MY_LIST_GROUP.contains(prevGlobalState)) {
                navigate(
                    CommonAction.SelectAction(
                        currentFullState.type,
                        model.selectedItem
                    ),
                    currentFullState.navItem,
                    prevGlobalState
                )
            } else {
                navigate(null, currentFullState.navItem, prevGlobalState)
            }
        }
    }

    /**
     * A purchased-type state always reports the MY_LIST_MAIN feature item, whatever the target
     * screen is.
     */
    private suspend fun navigate(
        preSetupAction: Action?,
        from: NavigationItems,
        to: NavigationItems
    ) {
        val featureItem = if (model.currentState.type == SourceDataType.LiveEventsPurchasedType) {
            NavigationItems.MY_LIST_MAIN.getFeatureGlobalItem()
        } else {
            to.getFeatureGlobalItem()
        }

        masterBrain.onAction(BrainAction.NavigateAction(from, to, featureItem, preSetupAction, false))
    }

    /**
     * StartEvent is emitted before any request. For a Main state, the category rows are always
     * requested. The list is also requested when a query is present on a non-TV device. Every
     * other state requests only the list.
     */
    private suspend fun formStartEvent() {
        val prevState = model.state
        val isHomeScreen = prevState is LiveEventsState.Main

        refreshEvent(LiveEventsEvent.StartEvent)

        if (isHomeScreen) {
            if (prevState.q.isNotEmpty() && !AppConfigProvider.config.isTvBox) {
                requestData()
            }
            requestDataCategory(true)
        } else {
            requestData()
        }
    }
}
