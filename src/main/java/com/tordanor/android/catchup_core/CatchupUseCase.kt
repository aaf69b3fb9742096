/*
 * Runs the catch-up feature's domain logic. It reacts to navigation events from the MasterBrain
 * and to UI actions, keeps the selected catch-up, date and programme in one shared CatchupModel,
 * and publishes results as CatchupModelValue items on eventFlow. Actions run in coroutines
 * launched on a DefaultDomainScope, so several can be in progress at once and all of them change
 * the same model. InitialAction loads the available catch-ups, picks a selection, refreshes its
 * programmes and emits a StartEvent; later selections reuse the same programme and date helpers.
 * Playback URL results go to a swappable CatchupResultStrategy, which InitialAction resets to the
 * default.
 */
package com.tordanor.android.catchup_core

import com.tordanor.android.base_core.PinCodeLockedUtils
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.isConnectionError
import com.tordanor.android.base_core.domain.isNoSessionError
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupChannel
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.catchup_core.entity.CatchupAction
import com.tordanor.android.catchup_core.entity.CatchupEvent
import com.tordanor.android.catchup_core.entity.CatchupModel
import com.tordanor.android.catchup_core.entity.CatchupModelValue
import dagger.Reusable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Dagger's Reusable scope lets an instance be cached and shared but does not promise a single
 * instance, so two injection sites may hold different models.
 */
@Reusable
class CatchupUseCase @Inject constructor(tvRepository: TVRepository, masterBrain: MasterBrain, channelModel: ChannelModel) : BaseUseCase {
    /**
     * Declared var, and every method reads this field when it is called, so a repository assigned
     * within the module is used by all later loads.
     */
    internal var tvRepository: TVRepository = tvRepository
    internal val masterBrain: MasterBrain = masterBrain
    /**
     * Single mutable state object shared by every handler; refreshEvent passes this object itself
     * into each CatchupModelValue.
     */
    val model = CatchupModel(channelModel = channelModel)

    private val defaultScope: DefaultDomainScope = DefaultDomainScope()

    /**
     * With no replay, a collector that subscribes late gets no earlier events. Up to three pending
     * emissions are buffered, and a fourth drops the oldest instead of suspending the emitter;
     * with no collectors at all, an emitted value is lost.
     */
    private val _eventFlow = MutableSharedFlow<CatchupModelValue>(replay = 0, extraBufferCapacity = 3, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val eventFlow: SharedFlow<CatchupModelValue>
        get() = _eventFlow

    /**
     * Kept in its own field so initialAction can restore it after strategy has been replaced.
     */
    private val defaultStrategy = DefaultCatchupResultStrategy(this)
    /**
     * Handles every playback URL result; code in the module may swap it, and initialAction resets
     * it.
     */
    internal var strategy: CatchupResultStrategy = defaultStrategy

    /**
     * Clearing events wipe the model and reset it to LIST. A setup event does the same and then
     * applies the action carried by the navigation.
     */
    override suspend fun onBrainEvent(event: Event) {
        SPlog.d("CATCHUP_CORE_usecase", "brain event $event")

        when (event) {
            is BrainEvent.PreNavigationClearingEvent, is BrainEvent.ClearEvent -> {
                clearAll()
                // After clearing, the next screen opens on the catch-up list unless the setup
                // action below changes the state.
                model.globalState = CatchupModel.GlobalCatchupModelState.LIST
            }

            is BrainEvent.PreNavigationSetupEvent -> {
                val action = event.action
                clearAll()
                model.globalState = CatchupModel.GlobalCatchupModelState.LIST

                // An UpdateModelAction overwrites the selection and state that were just cleared,
                // and navigates if its isWithNavigate flag is set.
                if (action is CatchupAction.UpdateModelAction) {
                    updateModelState(action)
                } else if (action is CommonAction.ExternalAction) {
                    val udpDirection = action.udpDirection
                    // External actions only act when they carry a udpDirection with a
                    // catchupChannelId. A null programme id matches nothing, so the model still
                    // switches to PLAYER but has no programme.
                    if (udpDirection != null) {
                        val catchupChannelId = udpDirection.catchupChannelId
                        if (catchupChannelId != null) {
                            handleExternalAction(catchupChannelId, udpDirection.catchupProgrammeId)
                        }
                    }
                }
            }

            is BrainEvent.ClearEvent -> {
                clearAll()
            }
        }
    }

    /**
     * Returns at once and handles the action in a new coroutine on defaultScope. Actions sent in
     * quick succession can therefore interleave at suspension points, and the caller cannot wait
     * for them to finish. Action types not listed are ignored.
     */
    override fun onAction(action: Action) {
        defaultScope.launch {
            SPlog.d("CATCHUP_CORE_usecase", "Catchup action $action")
            when (action) {
                is CatchupAction.UpdateModelAction -> updateModelState(action)
                is CatchupAction.MoveToPlayerAction -> masterBrain.onAction(BrainAction.NavigateAction(fromState = model.globalState.navItem, toState = NavigationItems.TV_PLAYER, type = NavigationItems.TV_PLAYER.getFeatureGlobalItem(), argumentsAction = action.action))
                is CatchupAction.RequestProgramUrlAction -> loadCatchUpProgrammeUrl(action.catchUpProgrammeId, action.catchupId, action.channelId)
                is CatchupAction.SelectProgramAction -> selectProgram(action.selectedProgram)
                CatchupAction.InitialAction -> initialAction()
                is BrainAction.NavigateAction -> masterBrain.onAction(action)
                is CatchupAction.OnBack -> {
                    // Back goes straight to HOME when the catch-up screen was entered from HOME.
                    // Otherwise it returns to the LIST state with the current selection and
                    // navigates there through the MasterBrain.
                    if (model.previousNavItem == NavigationItems.HOME) {
                        masterBrain.onAction(BrainAction.NavigateAction(fromState = null, toState = NavigationItems.HOME, type = NavigationItems.HOME, argumentsAction = null))
                    } else {
                        updateModelState(CatchupAction.UpdateModelAction(CatchupModel.GlobalCatchupModelState.LIST, catchupItem = model.selectedCatchupItem, programme = model.selectedProgramme, date = model.selectedDateForCurrentCatchup, isWithNavigate = true, isWithRefreshScreen = false))
                    }
                }
                is CatchupAction.SelectCatchupDateAction -> {
                    // Does nothing when no catch-up is selected. getProgramsForDate updates the
                    // selected date and programme before the list is emitted.
                    model.selectedCatchup?.let { catchup ->
                        refreshEvent(CatchupEvent.RefreshProgramsEvent(getProgramsForDate(catchup.id, action.date, null)))
                    }
                }
                is BrainAction.SignRegAction -> masterBrain.onAction(action)
                is CatchupAction.SelectLockedCatchupAction -> {
                    // A locked catch-up only updates the selection and emits the locked event;
                    // unlike SelectCatchupAction, no programme refresh is requested.
                    selectCatchup(catchup = action.catchup, selectedDate = action.selectedDate, selectedProgram = action.selectedProgram)
                    refreshEvent(CatchupEvent.RefreshLockedCatchupSelected(action.catchup))
                }
                is CommonAction.CheckPaymentStateAction -> {
                    val programme = action.programme
                    // User interaction is flagged true before the channel update and set back to
                    // false after it.
                    masterBrain.onAction(BrainAction.UpdateUserInteractionAction(true))
                    // The channel refresh runs only when a programme is given, but the payment
                    // state event is emitted in both cases.
                    if (programme != null) {
                        model.selectedCatchup?.catchupChannel?.id?.let {
                            tvRepository.getChannelItemById(it)?.let { channel ->
                                tvRepository.updateChannelItem(channel)
                            }
                        }
                    }
                    masterBrain.onAction(BrainAction.UpdateUserInteractionAction(false))
                    refreshEvent(CommonEvent.RefreshPaymentStateEvent(item = programme))
                }
                is CatchupAction.SelectCatchupAction -> {
                    selectCatchup(catchup = action.catchup, selectedDate = action.selectedDate, selectedProgram = action.selectedProgram)
                    // The order matters: refreshSelectedCatchupData reads
                    // model.selectedCatchupItem through getDateList and getProgramsForDate, and
                    // selectCatchup sets that item first.
                    refreshSelectedCatchupData(action.catchup)
                }
                is CatchupAction.RequestUrlByProgrammeAction -> {
                    // Ignored when no catch-up is given. Unlike loadCatchUpProgrammeUrl, this path
                    // skips the PLAYER-state check and the recently-watched insert; a thrown
                    // exception still becomes an error result for the strategy.
                    action.catchup?.let { catchup ->
                        val urlResult = try {
                            tvRepository.getProgrammesCatchUpUrl(action.catchUpProgramme!!.id, catchup.id, catchup.catchupChannel.id)
                        } catch (e: Exception) {
                            DataResult.error(message = e.message, data = null, exception = e)
                        }
                        strategy.manageCatchupProgrammesUrlResult(urlResult, catchup)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Each emission runs on the main dispatcher and pairs the model with the event, so a collector
     * gets both what changed and the current state.
     */
    internal suspend fun refreshEvent(value: Event) {
        withContext(Dispatchers.Main) {
            _eventFlow.emit(CatchupModelValue(model, value))
        }
    }

    /**
     * Stores the new programme and emits both the previous and the new selection, so a collector
     * can tell which programme was deselected. In PLAYER state, the URL for the new programme is
     * loaded before the event is sent. Without a selected catch-up, nothing changes.
     */
    internal suspend fun selectProgram(selectedProgram: CatchupProgramme?) {
        val catchup = model.selectedCatchup ?: return
        val prevSelectedProgram = model.selectedProgramme
        model.selectedProgramme = selectedProgram
        if (model.globalState is CatchupModel.GlobalCatchupModelState.PLAYER && selectedProgram != null) {
            loadCatchUpProgrammeUrl(selectedProgram.id, catchup.id, catchup.catchupChannel.id)
        }
        refreshEvent(CatchupEvent.RefreshSelectedProgramEvent(prevSelectedProgram = prevSelectedProgram, selectedProgram = selectedProgram))
    }

    /**
     * Restoring the default strategy first means URL results from this point on go to
     * DefaultCatchupResultStrategy until something swaps it again.
     */
    internal suspend fun initialAction() {
        strategy = defaultStrategy
        SPlog.d("CATCHUP_CORE_usecase", "start form catchup data from initial action")
        formStartEvent()
    }

    /**
     * Scans every date key of the channel's programme map for a programme with the given id; if
     * several dates contain it, the last one iterated wins. The model then switches to PLAYER
     * without navigation, even when no item or programme was found, in which case both stay null.
     */
    private suspend fun handleExternalAction(catchupChannelId: Int, catchupProgrammeId: Int?) {
        SPlog.d("CATCHUP_CORE_usecase", "Update catchup model udp part ")
        val catchupItem = getCatchupByChannelId(catchupChannelId)
        var date: Long? = null
        var catchUpProgramme: CatchupProgramme? = null
        catchupItem?.programmesMap?.keys?.forEach { key ->
            val foundProgramme = catchupItem.programmesMap?.get(key)?.firstOrNull { it.id == catchupProgrammeId }

            if (foundProgramme != null) {
                date = key
                catchUpProgramme = foundProgramme
            }
        }
        SPlog.d("_UDP", "catchUpProgramme_ $catchUpProgramme")
        updateModelState(action = CatchupAction.UpdateModelAction(CatchupModel.GlobalCatchupModelState.PLAYER, catchupItem, catchUpProgramme, date, isWithNavigate = false, isWithRefreshScreen = false))
    }

    /**
     * Any status other than SUCCESS for the catch-up list aborts with an error action and no
     * StartEvent, while the programmes step aborts only on an ERROR status.
     */
    private suspend fun formStartEvent() {
        val catchupsResult = tvRepository.getAvailableCatchups()
        if (catchupsResult.requestStatus != RequestStatus.SUCCESS) {
            masterBrain.onAction(BrainAction.ErrorAction(catchupsResult))
            return
        }

        val catchups = catchupsResult.data
        // A null list leaves the model unchanged, and the StartEvent then carries an empty list.
        // prepareModel must run before getDateList and formProgramsForDate, because both read the
        // item it selects.
        catchups?.let { prepareModel(it) }

        val selectedCatchup = model.selectedCatchup
        val programResult = prepareProgramsResult(selectedCatchup)
        if (programResult.requestStatus is RequestStatus.ERROR) {
            masterBrain.onAction(BrainAction.ErrorAction(programResult))
            return
        }
        val dateList = getDateList()
        val catchupProgrammes = formProgramsForDate(selectedCatchup, dateList)
        SPlog.d("CATCHUP_CORE_usecase", "before refresh")
        refreshEvent(CatchupEvent.StartEvent(catchups ?: emptyList(), dateList, catchupProgrammes))
    }

    /**
     * Repeats the programme steps of formStartEvent without reloading the catch-up list, so the
     * catch-up must already be selected in the model.
     */
    internal suspend fun refreshSelectedCatchupData(catchup: Catchup) {
        val programResult = prepareProgramsResult(catchup)
        if (programResult.requestStatus is RequestStatus.ERROR) {
            masterBrain.onAction(BrainAction.ErrorAction(programResult))
            return
        }
        val dateList = getDateList()
        val catchupProgrammes = formProgramsForDate(catchup, dateList)
        refreshEvent(CatchupEvent.RefreshSelectedCatchupEvent(catchupProgrammes, dateList))
    }

    /**
     * Fetches programmes only for a channel that is unlocked (or locked but enabled through
     * PinCodeLockedUtils) and not blocked by ACL. Every other case, including null, returns an
     * empty success, so callers continue without an error. Callers only check the status; the
     * programme lists come from model.selectedCatchupItem.
     */
    private suspend fun prepareProgramsResult(catchup: Catchup?): DataResult<Map<Long, List<CatchupProgramme>>> {
        catchup?.let {
            if (!it.catchupChannel.locked || PinCodeLockedUtils.isLockedChannelEnable(it.catchupChannel.id)) {
                if (!it.catchupChannel.isBlockedByAcl) {
                    return tvRepository.refreshCatchupProgrammsByChannelId(channelId = it.catchupChannel.id)
                }
            }
        }
        return DataResult.success(emptyMap())
    }

    /**
     * The dates are the keys of the selected item's programme map, in descending order; for
     * example, keys {100, 300, 200} give [300, 200, 100].
     */
    private suspend fun getDateList(): List<Long> {
        val catchupItem = model.selectedCatchupItem
        val keys = catchupItem?.programmesMap?.keys
        return keys?.toList()?.sortedDescending() ?: emptyList()
    }

    /**
     * When the date has a list, that date becomes selected, and so does a programme: the requested
     * one if the list holds it, otherwise the first, otherwise none. A date with no entry returns
     * an empty list and leaves the selection untouched. selectProgram may also start a URL load in
     * PLAYER state.
     */
    internal suspend fun getProgramsForDate(catchupId: Int, date: Long, selectedProgram: CatchupProgramme?): List<CatchupProgramme> {
        val catchupItem = model.selectedCatchupItem ?: return emptyList()
        val progList = catchupItem.programmesMap?.get(date)
        progList?.let {
            model.selectedDate = date
            when {
                // The list's element type is non-null, so a null selectedProgram is never found
                // here and the first programme is chosen instead.
                it.contains(selectedProgram) -> selectProgram(selectedProgram)
                it.isNotEmpty() -> selectProgram(it.first())
                else -> model.selectedProgramme = null
            }
        }
        return progList ?: emptyList()
    }

    private suspend fun formProgramsForDate(catchup: Catchup?, dateList: List<Long>): List<CatchupProgramme> {
        if (dateList.isNotEmpty() && catchup != null) {
            // Uses the date remembered for the current catch-up if there is one, otherwise the
            // first entry of dateList, which is the largest key.
            return getProgramsForDate(catchup.id, model.selectedDateForCurrentCatchup ?: dateList.first(), model.selectedProgramme)
        }
        return emptyList()
    }

    /**
     * Keeps the current selection if it is still in the list, resolving its item again but keeping
     * its date and programme. Otherwise the first catch-up is selected with no date or programme.
     * An empty list always ends in clearCatchupData, whether or not something was selected.
     */
    private suspend fun prepareModel(data: List<Catchup>) {
        if (data.isNotEmpty() && !data.contains(model.selectedCatchup)) {
            selectCatchup(data.first(), null, null)
        } else if (model.selectedCatchup != null && data.contains(model.selectedCatchup)) {
            val selectedCatchup = model.selectedCatchup!!
            selectCatchup(selectedCatchup, model.selectedDateForCurrentCatchup, model.selectedProgramme)
        } else if (data.isEmpty()) {
            model.clearCatchupData()
        }
    }

    /**
     * If the repository has no item for the catch-up's channel, the previous selection is left
     * exactly as it was, including its date and programme.
     */
    internal suspend fun selectCatchup(catchup: Catchup, selectedDate: Long?, selectedProgram: CatchupProgramme?) {
        val resultCatchupItem = tvRepository.getCatchupByChannelId(catchup.catchupChannel.id)
        if (resultCatchupItem != null) {
            model.selectedCatchupItem = resultCatchupItem
            model.selectedDate = selectedDate
            model.selectedProgramme = selectedProgram
        }
    }

    /**
     * Runs only when a catch-up is selected and the state is PLAYER. Outside guest mode, the
     * model's current programme and channel are recorded as recently watched before the fetch. A
     * thrown fetch exception becomes an error DataResult, so the strategy handles every outcome
     * the same way.
     */
    internal suspend fun loadCatchUpProgrammeUrl(catchUpProgrammeId: Int, catchupId: Int, channelId: Int) {
        val catchup = model.selectedCatchup ?: return
        if (model.globalState !is CatchupModel.GlobalCatchupModelState.PLAYER) {
            return
        }
        if (!AppConfigProvider.config.isGuestMode) {
            insertRecentlyWatchedCatchup(catchupId, model.selectedProgramme!!, model.channelForCurrentProgramme!!)
        }
        val urlResult = try {
            tvRepository.getProgrammesCatchUpUrl(catchUpProgrammeId, catchupId, channelId)
        } catch (e: Exception) {
            DataResult.error(message = e.message, data = null, exception = e)
        }
        strategy.manageCatchupProgrammesUrlResult(urlResult, catchup)
    }

    /**
     * Replaces the state, previous screen, programme, item and date with the action's values,
     * nulls included, so this is not a partial update. prevNavItem is read before the overwrite so
     * that the navigate action gets the correct source screen.
     */
    internal suspend fun updateModelState(action: CatchupAction.UpdateModelAction) {
        val prevNavItem = model.globalState.navItem
        SPlog.d("CATCHUP_CORE_usecase", "Update catchup model from $prevNavItem  to ${action.state.navItem}")

        model.previousNavItem = action.previousScreenState
        model.globalState = action.state
        model.selectedProgramme = action.programme
        model.selectedCatchupItem = action.catchupItem
        model.selectedDate = action.date

        if (action.isWithNavigate) {
            masterBrain.onAction(BrainAction.NavigateAction(fromState = prevNavItem, toState = action.state.navItem, type = action.state.navItem, argumentsAction = null))
        } else if (action.isWithRefreshScreen) {
        }
    }

    /**
     * Locked channels are never recorded; the timestamp is the current wall-clock time in
     * milliseconds.
     */
    private fun insertRecentlyWatchedCatchup(catchupId: Int, catchupProgramme: CatchupProgramme, channel: CatchupChannel) {
        if (channel.locked) {
            return
        }
        tvRepository.insertRecentlyWatchedCatchup(catchupId, catchupProgramme, channel, System.currentTimeMillis())
    }

    /**
     * Passes the result on to the MasterBrain only for connection or no-session errors; other
     * errors stop here. The status is cast without a check, so the caller must pass a
     * RequestStatus.ERROR result.
     */
    internal suspend fun noConnectionNoSessionErrorProcessing(dataResult: DataResult<Any>) {

        if (!isConnectionError((dataResult.requestStatus as RequestStatus.ERROR).internalError) && !isNoSessionError((dataResult.requestStatus as RequestStatus.ERROR).internalError)) {
            return
        }

        masterBrain.onAction(BrainAction.ErrorAction(dataResult))
    }

    /**
     * Clears both the catch-up selection and the shared channel model.
     */
    fun clearAll() {
        SPlog.d("CATCHUP_CORE_usecase", "clear")
        model.clearCatchupData()
        model.channelModel.clear()
    }

    fun getCatchupByChannelId(id: Int): CatchupItem? {
        return tvRepository.getCatchupByChannelId(id)
    }
}
