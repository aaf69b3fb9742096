package com.tordanor.android.base_core.domain

/**
 * What the app tells the domain about the device and the build. The app provides it.
 */
interface SystemProvider {
    val isDeviceTVBox: Boolean
    val isQRCodeRegistrationEnable: Boolean
    val isSignUpRedirectToWebEnable: Boolean
    val isEnabledStreamReportStatistic: Boolean

    fun getSerial(): String
    fun getApplicationID(): String
    fun getAppVersionName(): String
    fun getExternalIP(): String
    fun isAutoLogin(): Boolean
    fun isLauncher(): Boolean
    fun isNPAWEnable(): Boolean
    fun isChromeCastOn(): Boolean
    fun inAppWebRedirectUrl(): String
}
