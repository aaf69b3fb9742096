package com.tordanor.android.settings_core.entity

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.settings_core.SettingsModel

/**
 * What the settings screens ask of SettingsUseCase.
 */
sealed class SettingsAction : BaseAction() {
    /** The expiration time and the version, for the settings screen. */
    object InitialAction : SettingsAction()

    /** Opens the settings screen of state, coming from fromState. */
    data class UpdateModelAction(
        val state: SettingsModel.SettingsModelState,
        val fromState: NavigationItems,
        val isNavVisibleByDefault: Boolean,
    ) : SettingsAction()

    /** Ends the session on the server, clears every section and opens login. */
    object LogOutAction : SettingsAction()
}
