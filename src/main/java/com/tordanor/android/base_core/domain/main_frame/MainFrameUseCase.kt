package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.isNoSessionError
import com.tordanor.android.base_core.domain.maintenance.MaintenanceEngine
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Decides what the app shows as a whole: at start it checks the session and opens login or the sections,
 * and it moves between sections. Actions run one after another in the order they came.
 */
class MainFrameUseCase @Inject constructor(
    internal val repository: MainFrameRepository,
    internal val masterBrain: MasterBrain,
    internal val tvRepository: TVRepository,
    internal val maintenanceRepository: MediaRepositoryDataSource,
) : BaseUseCase {
    internal val mainFrame = MainFrameDomainModel()
    internal val defaultScope: CoroutineScope = DefaultDomainScope()
    internal var maintenanceEngine: MaintenanceEngine? = null
    internal var connectionEngine: ConnectionEngine? = null
    internal val maintenanceListener = MaintenanceEngine.MaintenanceListener { result ->
        defaultScope.launch { masterBrain.onAction(BrainAction.ErrorAction(result)) }
    }

    /** Replays the latest value, so a screen that subscribes late still sees the current state. */
    private val mainFrameEvent = MutableSharedFlow<MainFrameDomainValue>(replay = 1, extraBufferCapacity = 8)
    private val actions = Channel<Action>(Channel.UNLIMITED)
    private var isStatSending = false

    init {
        defaultScope.launch {
            for (action in actions) onActionStep(action)
        }
    }

    override fun onAction(action: Action) {
        actions.trySend(action)
    }

    override suspend fun onBrainEvent(event: Event) {
        SPlog.d("MainFrame_Core", "brain event $event")
    }

    fun getMainFrameEvent(): SharedFlow<MainFrameDomainValue> = mainFrameEvent

    fun getMainFrameModel(): MainFrameDomainModel = mainFrame

    fun isTvChannelRepositoryEmpty(): Boolean = tvRepository.isChannelsEmpty()

    fun getAnnouncements() {
        defaultScope.launch {
            val result = repository.getAnnouncements()
            val announcements = result.data
            if (result.requestStatus == RequestStatus.SUCCESS && announcements != null) {
                refreshEvent(MainFrameDomainValue(mainFrame, MainFrameEvent.AnnouncementsEvent(announcements)))
            }
        }
    }

    fun setOutsidePip(isPip: Boolean) = repository.setOutsidePipMode(isPip)

    fun setPipActivityIsRunning(isRunning: Boolean) = repository.setPipActivityIsRunning(isRunning)

    internal fun refreshEvent(value: MainFrameDomainValue) {
        mainFrameEvent.tryEmit(value)
    }

    /** Navigation is open only in the main state, and not while the user is busy with a step. */
    internal fun isNavigationEnable(): Boolean =
        mainFrame.getDomainState() is AppState.MainState && !mainFrame.isUserInteractionActive

    /** A section is open unless the repository lists it among the disabled features of this device. */
    internal fun isFeatureEnable(item: NavigationItems, repository: MainFrameRepository): Boolean =
        repository.getDisabledFeatures(isMobile = !AppConfigProvider.config.isTvBox)
            .none { it.navigationItem == item.getFeatureGlobalItem() }

    internal fun setupPreNavigateState(featureConfig: FeatureConfig) {
        setState(AppState.MainState(featureConfig))
    }

    /**
     * Refreshes the session when its period has passed since the last refresh, else checks that it is still
     * valid; then opens the sections, or login when there is no session, or the error state.
     */
    internal suspend fun validateConnectionAndSession() {
        val isRefreshDue = System.currentTimeMillis() - repository.getLastSessionRefreshing() >=
            repository.getRefreshSessionPeriodMin() * 60_000L
        val result = if (isRefreshDue) repository.refreshSession() else repository.continueSession()
        if (result.requestStatus == RequestStatus.SUCCESS) {
            if (isRefreshDue) repository.setLastSessionRefreshingTime(System.currentTimeMillis())
            openSections()
        } else {
            onError(result)
        }
    }

    /** Opens TV on the start channel: the given one when the account has it, else the first. */
    internal suspend fun startTVChannel(channelId: Int?, isNavVisibleByDefault: Boolean) {
        val startChannelId = tvRepository.getStartChannelId(channelId) ?: return
        masterBrain.onAction(
            BrainAction.NavigateAction(
                currentDestination(), NavigationItems.TV_PLAYER, NavigationItems.TV_PLAYER,
                CommonAction.RequestUrlAction(startChannelId), isNavVisibleByDefault
            )
        )
    }

    /** Another device asks to open a catch-up programme, or a live event on a channel. */
    internal suspend fun processExternalAction(action: CommonAction.ExternalAction) {
        val direction = action.udpDirection ?: return
        val (destination, section) = when {
            direction.catchupChannelId != null -> NavigationItems.CATCH_UP_PLAYER to NavigationItems.CATCH_UP
            direction.channelId != null -> NavigationItems.LIVE_EVENTS_PREVIEW to NavigationItems.LIVE_EVENTS_MAIN
            else -> return
        }
        masterBrain.onAction(BrainAction.NavigateAction(currentDestination(), destination, section, action))
    }

    internal fun navigate(action: BrainAction.NavigateAction) {
        if (action.isNavVisibleByDefault) mainFrame.setIsMenuNeedShowByDefault(true)
        val config = FeatureConfig(action.fromState, action.toState, action.type)
        setState(if (action.type == NavigationItems.LOGIN) AppState.LoginState(config) else AppState.MainState(config))
    }

    /** After a login the channels that could not load without a session load, and the sections open. */
    internal fun onLoginDone() {
        if (tvRepository.isChannelsEmpty()) tvRepository.initData(defaultScope)
        openSections()
    }

    /** The main state, on the section shown before, or HOME. */
    private fun openSections() {
        val config = mainFrame.getDomainState().featureConfig?.takeIf { it.global != NavigationItems.LOGIN }
            ?: FeatureConfig(null, NavigationItems.HOME, NavigationItems.HOME)
        setState(AppState.MainState(config))
    }

    /** Returns true when the error ended the session, so login opens; any other error gives the error state. */
    internal fun onError(result: DataResult<*>): Boolean {
        val error = result.requestStatus as? RequestStatus.ERROR
        if (isNoSessionError(error?.internalError)) {
            openLogin()
            return true
        }
        setState(AppState.ErrorState(result, mainFrame.getDomainState().featureConfig))
        return false
    }

    internal fun openLogin() {
        setState(AppState.LoginState(FeatureConfig(currentDestination(), NavigationItems.LOGIN, NavigationItems.LOGIN)))
    }

    internal fun logout() {
        repository.loginOutSide()
        openLogin()
    }

    internal fun currentDestination(): NavigationItems? = mainFrame.getDomainState().featureConfig?.currentNavigationDestination

    /** Statistics are sent from entering the main state until login opens again. */
    private fun setState(state: AppState) {
        if (state is AppState.MainState && !isStatSending) StatisticEngine.initStatSending()
        if (state is AppState.LoginState && isStatSending) StatisticEngine.stopStatSending()
        if (state is AppState.MainState || state is AppState.LoginState) isStatSending = state is AppState.MainState
        mainFrame.setDomainState(state)
        mainFrame.setNavigationCanBeShow(state is AppState.MainState)
        refreshEvent(MainFrameDomainValue(mainFrame, MainFrameEvent.AppStateChangedEvent))
    }
}
