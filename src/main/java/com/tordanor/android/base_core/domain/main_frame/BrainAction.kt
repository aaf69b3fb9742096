package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems

/**
 * What the use cases and screens ask of MasterBrain.
 */
sealed class BrainAction : BaseAction() {
    /**
     * Moves to toState; type is the section whose use case gets argumentsAction before the move.
     * isNavVisibleByDefault shows the menu after the move, as a cold navigation does.
     */
    data class NavigateAction(
        val fromState: NavigationItems?,
        val toState: NavigationItems,
        val type: NavigationItems,
        val argumentsAction: Action?,
        val isNavVisibleByDefault: Boolean = false,
    ) : BrainAction()

    data class PreNavigateClearing(val navigationItems: NavigationItems) : BrainAction()

    data class ErrorAction(val dataResult: DataResult<*>) : BrainAction()

    /**
     * While the user is busy with a step (a payment, say), the main frame does not navigate away.
     */
    data class UpdateUserInteractionAction(val value: Boolean) : BrainAction()

    object SignRegAction : BrainAction()
    object ChangeProviderAction : BrainAction()
    object LogOutAction : BrainAction()
    object LoginDoneAction : BrainAction()
    object ReLoginFinishedAction : BrainAction()
}

/**
 * What MasterBrain tells the use cases.
 */
sealed class BrainEvent : Event {
    object PreNavigationClearingEvent : BrainEvent()
    data class PreNavigationSetupEvent(val action: Action?) : BrainEvent()
    object ClearEvent : BrainEvent()
    object ReLoginEvent : BrainEvent()
}
