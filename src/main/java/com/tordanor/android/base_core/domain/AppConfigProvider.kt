package com.tordanor.android.base_core.domain

import com.tordanor.android.BuildConfig

/**
 * Holds the one app config. Read as `config` or `getConfig()`.
 */
object AppConfigProvider {
    @JvmField val config = AppConfig()

    fun getConfig(): AppConfig = config
}

/**
 * The app-wide settings. Build flags come from BuildConfig; the rest start empty or off.
 */
class AppConfig {
    /** Set by the app at start, before anything reads it. */
    lateinit var systemProvider: SystemProvider

    val appId: String = BuildConfig.APPLICATION_ID
    val appName: String = ""
    val appVersion: String = BuildConfig.VERSION_NAME
    val deviceType: String = ""
    val platform: String = ""
    val serial: String = ""
    val macAddress: String = ""
    val selectedAppTheme: AppTheme = AppTheme.valueOf(BuildConfig.MOBILE_DEF_LIGTH_THEME)
    val startChannelId: Int? = null
    val latestPosition: Long = 0L

    val isNoraGo: Boolean = BuildConfig.NORA_GO
    val isAppLogoEnable: Boolean = BuildConfig.APP_LOGO_ENABLE
    val isOnlyPinLoginAvailable: Boolean = BuildConfig.IS_ONLY_PIN_CODE_LOGIN_ENABLE
    val isTvBox: Boolean = false
    val isToaEnable: Boolean = false
    val isLiveEventsRecordsEnable: Boolean = false
    val isDefaultPlayerUsed: Boolean = false
    val isPipActivityRunning: Boolean = false
    val isGuestMode: Boolean = false

    @JvmField val isPlayingInBgModeOn: Boolean = false
    fun isPlayingInBgModeOn(): Boolean = isPlayingInBgModeOn

    val isLoginByPhoneEnabled: Boolean = false
    fun getIsLoginByPhoneEnabled(): Boolean = isLoginByPhoneEnabled

    fun getIsLoginByQREnabled(): Boolean = false

    fun getPipPlayerType(): String? = null
}
