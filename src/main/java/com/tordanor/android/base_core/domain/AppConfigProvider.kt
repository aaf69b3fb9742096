package com.tordanor.android.base_core.domain

import com.tordanor.android.BuildConfig
import com.tordanor.android.repository.gateways.db.SharedPreferencesGet

/**
 * Holds the one app config. Read as `config` or `getConfig()`.
 */
object AppConfigProvider {
    @JvmField val config = AppConfig()

    fun getConfig(): AppConfig = config
}

/**
 * The app-wide settings. Build flags come from BuildConfig; the device and login values from the two
 * providers the app sets at start; the rest start empty or off.
 */
class AppConfig {
    /** Set by the app at start, before anything reads it. */
    lateinit var systemProvider: SystemProvider

    /**
     * The stored values, set by the app at start. Until then the MAC address is empty and the login
     * flags below are off.
     */
    var preferences: SharedPreferencesGet? = null

    val appId: String = BuildConfig.APPLICATION_ID
    val appName: String = ""
    val appVersion: String = BuildConfig.VERSION_NAME
    val deviceType: String = ""

    /** The platform the app names to the server. */
    val platform: String = "android"
    val serial: String
        get() = systemProvider.getSerial()

    /** The MAC address login stored with the serial (LoginSystemProvider.loginSystemData). */
    val macAddress: String
        get() = preferences?.getStoredLoginSystemData()?.macAddress.orEmpty()

    val selectedAppTheme: AppTheme = AppTheme.valueOf(BuildConfig.MOBILE_DEF_LIGTH_THEME)
    /** The start channel the login gave. */
    val startChannelId: Int?
        get() = preferences?.getStartChannelId()

    /** The position the PiP player saved last. */
    val latestPosition: Long
        get() = preferences?.getLatestPosition() ?: 0L

    val isNoraGo: Boolean = BuildConfig.NORA_GO
    val isAppLogoEnable: Boolean = BuildConfig.APP_LOGO_ENABLE
    val isOnlyPinLoginAvailable: Boolean = BuildConfig.IS_ONLY_PIN_CODE_LOGIN_ENABLE
    val isTvBox: Boolean
        get() = systemProvider.isDeviceTVBox
    val isToaEnable: Boolean = false
    val isLiveEventsRecordsEnable: Boolean = false
    val isDefaultPlayerUsed: Boolean = false
    val isPipActivityRunning: Boolean
        get() = preferences?.getPipActivityIsRunning() ?: false

    /** The last login was a guest login. */
    val isGuestMode: Boolean
        get() = preferences?.isGuestMode() ?: false

    @JvmField val isPlayingInBgModeOn: Boolean = false
    fun isPlayingInBgModeOn(): Boolean = isPlayingInBgModeOn

    /** The server's features allow phone login (stored by login). */
    val isLoginByPhoneEnabled: Boolean
        get() = preferences?.getIsLoginByPhoneEnabled() ?: false
    fun getIsLoginByPhoneEnabled(): Boolean = isLoginByPhoneEnabled

    /** The server's features allow QR login, and no QR error has turned it off since (stored by login). */
    fun getIsLoginByQREnabled(): Boolean = preferences?.getIsLoginByQREnabled() ?: false

    /** The player type the player screen set when it started the PiP. */
    fun getPipPlayerType(): String? = preferences?.getPlayerType()
}
