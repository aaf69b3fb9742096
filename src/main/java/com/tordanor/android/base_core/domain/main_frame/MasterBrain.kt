package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.qa.SPlog
import javax.inject.Inject
import javax.inject.Provider

/**
 * The one place the use cases and screens send BrainActions to. It reaches each section's use case by the
 * section's global item, and the main frame for what the whole app shows.
 */
class MasterBrain @Inject constructor(
    private val mainFrame: Provider<MainFrameUseCase>,
    private val useCases: Map<NavigationItems, @JvmSuppressWildcards Provider<BaseUseCase>>,
) {
    private fun useCase(item: NavigationItems): BaseUseCase? = useCases[item.getFeatureGlobalItem()]?.get()

    suspend fun onAction(action: BrainAction) {
        SPlog.d("MasterBrain", "action $action")
        when (action) {
            is BrainAction.NavigateAction -> {
                // A move between screens of one section with nothing to set up keeps the section's state.
                if (action.argumentsAction != null || action.fromState?.getFeatureGlobalItem() != action.type.getFeatureGlobalItem()) {
                    useCase(action.type)?.onBrainEvent(BrainEvent.PreNavigationSetupEvent(action.argumentsAction))
                }
                mainFrame.get().navigate(action)
            }

            is BrainAction.PreNavigateClearing -> {
                useCase(action.navigationItems)?.onBrainEvent(BrainEvent.PreNavigationClearingEvent)
            }

            is BrainAction.ErrorAction -> {
                if (mainFrame.get().onError(action.dataResult)) {
                    useCase(NavigationItems.LOGIN)?.onBrainEvent(BrainEvent.ReLoginEvent)
                }
            }

            is BrainAction.UpdateUserInteractionAction -> {
                mainFrame.get().mainFrame.isUserInteractionActive = action.value
            }

            BrainAction.LoginDoneAction, BrainAction.ReLoginFinishedAction -> mainFrame.get().onLoginDone()

            // The guest signs in on the credentials, and a back step returns to the section the guest was on.
            BrainAction.SignRegAction -> {
                val backTo = mainFrame.get().currentDestination() ?: NavigationItems.HOME
                useCase(NavigationItems.LOGIN)?.onBrainEvent(BrainEvent.PreNavigationSetupEvent(LoginAction.UpdateModelAction(NavigationItems.LOGIN_SELECT_CREDENTIAL, backTo)))
                mainFrame.get().openLogin()
            }

            // Both end the session and clear every section; a change of provider opens login on the provider ID.
            BrainAction.ChangeProviderAction, BrainAction.LogOutAction -> {
                useCases.values.forEach { it.get().onBrainEvent(BrainEvent.ClearEvent) }
                if (action == BrainAction.ChangeProviderAction) {
                    useCase(NavigationItems.LOGIN)?.onBrainEvent(BrainEvent.PreNavigationSetupEvent(LoginAction.UpdateModelAction(NavigationItems.LOGIN_CHANGE_PID)))
                }
                mainFrame.get().logout()
            }
        }
    }
}
