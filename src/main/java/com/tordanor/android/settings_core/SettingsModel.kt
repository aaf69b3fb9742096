package com.tordanor.android.settings_core

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.NavigationItems

/**
 * What the settings screens show: the settings screen that is open, the account's expiration time and the
 * app's version; error is a failed request's result, for a message.
 */
data class SettingsModel(
    val state: SettingsModelState? = null,
    val expirationTime: String? = null,
    val appVersion: String = "",
    val error: DataResult<*>? = null,
) {
    /** The settings screens, each with the destination it opens. */
    sealed class SettingsModelState(val navigationItem: NavigationItems) {
        object QRScannerScreen : SettingsModelState(NavigationItems.SETTINGS_QR_SCANNER)
        object AccountInfoScreen : SettingsModelState(NavigationItems.ACCOUNT_INFO)
        object DeviceInfoScreen : SettingsModelState(NavigationItems.DEVICE_INFO)
        object ThemesScreen : SettingsModelState(NavigationItems.THEMES)
        object TOA : SettingsModelState(NavigationItems.SETTINGS_TOA)
        data class GlobalScreen(val state: InternalGlobalStates) : SettingsModelState(NavigationItems.GLOBAL_SETTINGS)
        data class ProfileScreen(val state: InternalProfileStates) : SettingsModelState(NavigationItems.SETTINGS_PROFILE)
    }

    sealed class InternalGlobalStates {
        object Main : InternalGlobalStates()
    }

    sealed class InternalProfileStates {
        object MainProfile : InternalProfileStates()
    }
}
