package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO

/**
 * What the app tells login about the device and the build. The app provides it.
 */
interface LoginSystemProvider {
    /**
     * A build where the user first picks a provider (pid).
     */
    val isNoraGo: Boolean

    /**
     * The device's MAC address and serial number, generated with the current algorithm.
     */
    val loginSystemData: LoginGetFromSystemDTO
    val deviceModel: String
    val isShowQRCodeScanToRegister: Boolean
    val isQrLoginFeatureEnabledInFirebase: Boolean

    /**
     * Drawable ids of the app's logo for light and dark themes.
     */
    val appLogoID: Int
    val appLogoIDForDarkTheme: Int

    fun getCurrentVersionOfSerialNumberGeneration(): Int

    /**
     * Sets the account's time zone for the app's times; null keeps the device's.
     */
    fun setTimeZone(timeZone: String?)
}
