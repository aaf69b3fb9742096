package com.tordanor.android.settings_core

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.settings_core.entity.SettingsAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The settings section: the account's expiration time and the version, the moves to the settings screens, and
 * the logout. Actions run one after another in the order they came; BrainActions go on to MasterBrain.
 */
class SettingsUseCase(
    private val repository: SettingsRepository,
    private val systemProvider: SystemProvider,
    private val masterBrain: MasterBrain,
) : BaseUseCase {
    private val scope: CoroutineScope = DefaultDomainScope()
    private val actions = Channel<Action>(Channel.UNLIMITED)

    /** Replays the latest model, so a screen that subscribes late still sees it. */
    private val model = MutableSharedFlow<SettingsModel>(replay = 1)

    init {
        model.tryEmit(SettingsModel())
        scope.launch {
            for (action in actions) onActionStep(action)
        }
    }

    override fun onAction(action: Action) {
        actions.trySend(action)
    }

    override suspend fun onBrainEvent(event: Event) {
        if (event == BrainEvent.ClearEvent || event == BrainEvent.PreNavigationClearingEvent) model.emit(SettingsModel())
    }

    fun linkModel(): SharedFlow<SettingsModel> = model

    private suspend fun onActionStep(action: Action) {
        val current = model.replayCache.last()
        when (action) {
            SettingsAction.InitialAction -> model.emit(
                current.copy(expirationTime = repository.getExpirationTime(), appVersion = systemProvider.getAppVersionName(), error = null)
            )

            is SettingsAction.UpdateModelAction -> {
                model.emit(current.copy(state = action.state, error = null))
                masterBrain.onAction(
                    BrainAction.NavigateAction(
                        action.fromState, action.state.navigationItem, NavigationItems.SETTINGS, null, action.isNavVisibleByDefault
                    )
                )
            }

            // A session the server could not end is still left on this device; the message tells of it.
            SettingsAction.LogOutAction -> {
                val result = repository.logout()
                if (result.requestStatus != RequestStatus.SUCCESS) model.emit(current.copy(error = result))
                masterBrain.onAction(BrainAction.LogOutAction)
            }

            is BrainAction -> masterBrain.onAction(action)
        }
    }
}
