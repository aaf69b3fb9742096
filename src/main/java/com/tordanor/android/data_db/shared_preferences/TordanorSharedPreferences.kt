/*
 * Keeps the app's persistent settings and session data as key-value pairs in one private
 * SharedPreferences file and serves them through the SharedPreferencesGet interface. Each getter
 * reads a single key and falls back to a default such as empty, 0, false or a BuildConfig value.
 * Each setter opens an editor and calls apply, which updates the in-memory values at once and
 * writes to disk in the background. The private helpers string, intOrNull and longOrNull tell an
 * absent key apart from a stored value, and putOrRemove deletes a key when given null. Feature
 * flags are stored as three-state ints, and session statistics as Gson JSON.
 */
package com.tordanor.android.data_db.shared_preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.ChatUserData
import com.tordanor.android.base_core.domain.SettingsDataDTO
import com.tordanor.android.base_core.domain.login.FeaturesDataDto
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.base_core.domain.login.entity.LoginSendToRepositoryDTO
import com.tordanor.android.base_core.domain.media.Stat
import com.tordanor.android.login_core.entity.LoginNetResult
import com.tordanor.android.repository.gateways.db.SharedPreferencesGet

/**
 * Name of the preferences file; every key below lives in it, so renaming it leaves all earlier
 * values in an old file that nothing reads.
 */
const val PREFS_FILE = "Shared_Pref"

/**
 * Changing the string value of any key makes values saved under the old string unreachable; the
 * constant names can change freely.
 */
const val PREFS_MAIN_FRAME_APP_THEME = "PREFS_MAIN_FRAME_APP_THEME"
const val PREFS_TV_CONTENT_LAST_UPDATE_TIME = "PREFS_TV_CONTENT_LAST_UPDATE_TIME"
const val PREFS_PLAYER_BG_MODE_OPT = "Player_Bg_Mode_Option"
const val PREFS_LAST_MOVIES_DB_UPDATE_TIME = "PREFS_LAST_DB_UPDATE_TIME"
const val PREFS_LAST_DRM_CLEAR_UPDATE_TIME = "PREFS_LAST_DRM_CLEAR_UPDATE_TIME"
const val PREFS_LAST_TVSHOW_DB_UPDATE_TIME = "PREFS_LAST_TVSHOW_DB_UPDATE_TIME"
const val PREFS_DEVICE_SERIAL = "Device_Gen_Serial"
const val PREFS_DEVICE_LATEST_SUCCES_PACKAGE_ID = "PREFS_DEVICE_LATEST_SUCCES_PACKAGE_ID"
const val PREFS_DEVICE_LATEST_SUCCES_PID = "PREFS_DEVICE_LATEST_SUCCES_PID"
const val PREFS_DEVICE_MAC_ADDRESS = "Device_Gen_MacAddress"
const val PREFS_DEVICE_MAC_ADDRESS_TYPE = "PREFS_DEVICE_MAC_ADDRESS_TYPE"
const val PREFS_QR_CODE_REGISTRATION_ENABLE = "PREFS_QR_CODE_REGISTRATION_ENABLE"
const val PREFS_IS_NEW_SERIAL_ALGORITHM = "PREFS_IS_NEW_SERIAL_ALGORITHM"
const val PREFS_BANNERS_AUTOSCROLL_ENABLE = "PREFS_BANNERS_AUTOSCROLL_ENABLE"
const val PREFS_BANNERS_AUTOSCROLL_IN = "PREFS_BANNERS_AUTOSCROLL_IN"
const val PREFS_SERIAL_NUMBER_TYPE = "PREFS_SERIAL_NUMBER_TYPE"
const val PREFS_VERSION_SERIAL_NUMBER_TYPE = "PREFS_VERSION_SERIAL_NUMBER_TYPE"

/**
 * Evaluates to 180; getScreenSaverTime returns it as a Long when the last login stored no screen
 * saver time.
 */
const val SCREEN_SAVER_TIME_DEF_VALUE_IN_MIN = 3 * 60
const val PREFS_USERDATA_ACCOUNT_NUMBER = "PREFS_USERDATA_ACCOUNT_NUMBER"
const val PREFS_USERDATA_SUBSCRIBER_NAME = "PREFS_USERDATA_SUBSCRIBER_NAME"
const val PREFS_USERDATA_LAST_NAME = "PREFS_USERDATA_LAST_NAME"
const val PREFS_USERDATA_PACKAGE_NAME = "PREFS_USERDATA_PACKAGE_NAME"
const val PREFS_USERDATA_PREVIOUS_PACKAGE_NAME = "PREFS_USERDATA_PREVIOUS_PACKAGE_NAME"
const val PREFS_USERDATA_SESSION_ID = "PREFS_USERDATA_SESSION_ID"
const val PREFS_USERDATA_DEVICES = "PREFS_USERDATA_DEVICES"
const val PREFS_USERDATA_DEVICE_IDENTIFIER = "PREFS_USERDATA_DEVICE_IDENTIFIER"
const val PREFS_USERDATA_DEVICE_ISP = "PREFS_USERDATA_DEVICE_ISP"
const val PREFS_USERDATA_DEVICE_EXTERNAL_IP = "PREFS_USERDATA_DEVICE_EXTERNAL_IP"
const val PREFS_USERDATA_VERSION = "PREFS_USERDATA_VERSION"
const val PREFS_USERDATA_API_VERSION = "PREFS_USERDATA_API_VERSION"
const val PREFS_USERDATA_PACKAGE_ID = "PREFS_USERDATA_PACKAGE_ID"
const val PREFS_USERDATA_TIMEZONE = "PREFS_USERDATA_TIMEZONE"
const val PREFS_USERDATA_SUBSCRIBER_ID = "PREFS_USERDATA_SUBSCRIBER_ID"
const val PREFS_USERDATA_PID = "PREFS_USERDATA_PID"
const val PREFS_USERDATA_DEVICE_FIRMWARE = "PREFS_USERDATA_DEVICE_FIRMWARE"
const val PREFS_USERDATA_DEVICE_MODEL = "PREFS_USERDATA_DEVICE_MODEL"
const val PREFS_USERDATA_LOGO_URL = "PREFS_USERDATA_LOGO_URL"
const val PREFS_USERDATA_PROFILE_ID_STR = "PREFS_USERDATA_PROFILE_ID_STR"
const val PREFS_USERDATA_EXPIRATION_TIME_STR = "PREFS_USERDATA_EXPIRATION_TIME_STR"
const val PREFS_USERDATA_CHAT_SUBSCRIBE_KEY = "PREFS_USERDATA_CHAT_SUBSCRIBE_KEY"
const val PREFS_USERDATA_CHAT_PUBLISH_KEY = "PREFS_USERDATA_CHAT_PUBLISH_KEY"
const val PREFS_USERDATA_SCREEN_SAVER_TIME = "PREFS_USERDATA_SCREEN_SAVER_TIME"
const val PREFS_USERDATA_START_CHANNEL_ID = "PREFS_USERDATA_START_CHANNEL_ID"
const val PREFS_USERDATA_SUBSCRIBER_PIN = "PREFS_USERDATA_SUBSCRIBER_PIN"
const val PREFS_USERDATA_LOCATION_FULL = "PREFS_USERDATA_LOCATION_FULL"

/**
 * Keys from here on are private to this file, unlike the const keys above, which other files can
 * reference.
 */
private const val PREFS_LAST_SESSION_REFRESHING_TIME = "PREFS_LAST_SESSION_REFRESHING_TIME"
private const val PREFS_REGISTER_AVAILABLE = "PREFS_REGISTER_AVAILABLE"
private const val PREFS_RESET_PASSWORD_AVAILABLE = "PREFS_RESET_PASSWORD_AVAILABLE"
private const val PREFS_FACEBOOK_LOGIN_AVAILABLE = "PREFS_FACEBOOK_LOGIN_AVAILABLE"
private const val PREFS_FACEBOOK_APP_ID = "PREFS_FACEBOOK_APP_ID"
private const val PREFS_FACEBOOK_CLIENT_TOKEN = "PREFS_FACEBOOK_CLIENT_TOKEN"
private const val PREFS_COUNTRY_ISO = "PREFS_COUNTRY_ISO"

private const val PREFS_FEATURE_AVAILABLE_EPG = "PREFS_FEATURE_AVAILABLE_EPG"
private const val PREFS_FEATURE_AVAILABLE_TVSHOW = "PREFS_FEATURE_AVAILABLE_TVSHOW"
/**
 * The key strings here differ from those of PREFS_FEATURE_AVAILABLE_TVSHOW and PREFS_FEATURE_AVAILABLE_TV
 * by an extra "S" or an underscore. They must stay distinct, or two flags would overwrite each other.
 */
private const val PREFS_FEATURES_TV_SHOW_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_TV_SHOW"
private const val PREFS_FEATURES_MOVIE_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_MOVIE"
private const val PREFS_FEATURES_TV_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_TV"
private const val PREFS_IS_GUEST_MODE_AVAILABLE = "PREFS_IS_GUEST_MODE_AVAILABLE"
private const val PREFS_FEATURE_AVAILABLE_IN_APP_CREDENTIAL_CHANGE = "PREFS_FEATURE_AVAILABLE_IN_APP_CREDENTIAL_CHANGE"
private const val PREFS_FEATURE_AVAILABLE_MOVIES = "PREFS_FEATURE_AVAILABLE_VOD"
private const val PREFS_FEATURE_AVAILABLE_TV = "PREFS_FEATURE_AVAILABLE_TV"
private const val PREFS_FEATURE_AVAILABLE_CATCH_UP = "PREFS_FEATURE_AVAILABLE_CATCH_UP"
private const val PREFS_FEATURE_AVAILABLE_LIVE_EVENTS_RECORDS = "PREFS_FEATURE_AVAILABLE_LIVE_EVENTS_RECORDS"
private const val PREFS_FEATURE_AVAILABLE_LIVE_EVENTS = "PREFS_FEATURE_AVAILABLE_LIVE_EVENTS"
private const val PREFS_FEATURE_AVAILABLE_LIBRARY = "PREFS_FEATURE_AVAILABLE_LIBRARY"
private const val PREFS_FEATURE_AVAILABLE_FEATURED = "PREFS_FEATURE_AVAILABLE_FEATURED"
private const val PREFS_FEATURE_AVAILABLE_TOA = "PREFS_FEATURE_AVAILABLE_TOA"
private const val PREFS_FEATURE_AVAILABLE_CHAT = "PREFS_FEATURE_AVAILABLE_CHAT"
private const val PREFS_FEATURE_CATCHUP_DAYS_COUNT = "PREFS_FEATURE_CATCHUP_DAYS_COUNT"
/**
 * The "_Name" suffix here and in PREFS_DEFAULT_PROFILE_NAME is part of the stored key and must be kept.
 */
private const val PREFS_FIRST_APP_LAUNCH = "PREFS_FIRST_APP_LAUNCH_Name"
private const val PREFS_DEFAULT_PROFILE_ID = "PREFS_DEFAULT_PROFILE_ID"
private const val PREFS_DEFAULT_PROFILE_NAME = "PREFS_DEFAULT_PROFILE_Name"
private const val PREFS_DEFAULT_THEME_CHECKED = "PREFS_DEFAULT_THEME_CHECKED"
private const val PREFS_IS_GUEST_MODE_ACTIVE = "PREFS_IS_GUEST_MODE_ACTIVE"
private const val PREFS_IS_LOGIN_BY_QR_ENABLED = "PREFS_IS_LOGIN_BY_QR_ENABLED"
private const val PREFS_IS_LOGIN_BY_PHONE_ENABLED = "PREFS_IS_LOGIN_BY_PHONE_ENABLED"

private const val PREFS_CAMERA_PREVIEW_SIZE = "PREFS_CAMERA_PREVIEW_SIZE"
private const val PREFS_CAMERA_PICTURE_SIZE = "PREFS_CAMERA_PICTURE_SIZE"
private const val PREFS_BARCODE_MINIMUM_WIDTH = "PREFS_BARCODE_MINIMUM_WIDTH"
private const val PREFS_BARCODE_ENABLE_SIZE_CHECK = "PREFS_BARCODE_ENABLE_SIZE_CHECK"

private const val PREFS_SETTINGS_DEFAULT_AUDIO = "PREFS_SETTINGS_DEFAULT_AUDIO"
private const val PREFS_SETTINGS_DEFAULT_SUBS = "PREFS_SETTINGS_DEFAULT_SUBS"
private const val PREFS_SETTINGS_DEFAULT_TIME_FORMAT = "PREFS_SETTINGS_DEFAULT_TIME_FORMAT"
private const val PREFS_SETTINGS_DEFAULT_APP_LANGUAGE = "PREFS_SETTINGS_DEFAULT_APP_LANGUAGE"
private const val PREFS_SETTINGS_DEFAULT_AUDIO_OVERRIDED = "PREFS_SETTINGS_DEFAULT_AUDIO_OVERRIDED"
private const val PREFS_STATISTIC_SESSION_SNAPSHOT = "PREFS_STATISTIC_SESSION_SNAPSHOT"

/**
 * The three states of a feature flag int; -1 is also the default that isFeatureAvailable reads for
 * an absent key.
 */
private const val KEY_FEATURE_AVAILABLE_NULL = -1
private const val KEY_FEATURE_AVAILABLE_FALSE = 0
private const val KEY_FEATURE_AVAILABLE_TRUE = 1
private const val PREFS_ANALYTICS_SERVICE_URL = "PREFS_ANALYTICS_SERVICE_URL"

private const val PREFS_PLAYER_MUTE_OPT = "Player_Mute_Option"
/**
 * Used as a prefix with the media id appended, so media "42" is stored under this string followed
 * by "42", one key per media.
 */
private const val PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT =
        "PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT"
/**
 * Built per media in the same way as the audio index key above.
 */
private const val PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT =
        "PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT"
private const val PREFS_PERSISTENT_LICENSE = "PREFS_PERSISTENT_LICENSE"

/**
 * Public because the debug views flag key is referenced outside this class; the getter and setter
 * below use the same string.
 */
const val QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS = "QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS"

private const val PREFS_TV_LATEST_TV_CHANNEL = "PREFS_TV_LATEST_TV_CHANNEL"

private const val PREFS_IS_PIP_MODE = "PREFS_IS_PIP_MODE"
private const val PREFS_PIP_PLAYER_TYPE = "PREFS_PIP_PLAYER_TYPE"
private const val PREFS_PIP_LATEST_POSITION = "PREFS_PIP_LATEST_POSITION"
private const val PREFS_IS_PIP_ACTIVITY_RUNNING = "PREFS_IS_PIP_ACTIVITY_RUNNING"

const val PREFS_LATEST_ACTION_TIME = "PREFS_LATEST_ACTION_TIME"

/**
 * Not among the keys above: which player the device uses by default, and the server a redirect sends
 * the app to.
 */
private const val PREFS_DEVICE_DEFAULT_PLAYER = "PREFS_DEVICE_DEFAULT_PLAYER"
private const val PREFS_SERVER_REDIRECT_URL = "PREFS_SERVER_REDIRECT_URL"

/**
 * The login data keys: saveLoginData writes them and clearLoginData removes them.
 */
private val LOGIN_DATA_KEYS = listOf(
    PREFS_USERDATA_ACCOUNT_NUMBER, PREFS_USERDATA_API_VERSION, PREFS_USERDATA_DEVICE_EXTERNAL_IP,
    PREFS_USERDATA_DEVICE_FIRMWARE, PREFS_USERDATA_DEVICE_ISP, PREFS_USERDATA_DEVICE_IDENTIFIER,
    PREFS_USERDATA_DEVICE_MODEL, PREFS_USERDATA_EXPIRATION_TIME_STR, PREFS_USERDATA_DEVICES,
    PREFS_USERDATA_LOCATION_FULL, PREFS_USERDATA_PACKAGE_NAME, PREFS_USERDATA_PROFILE_ID_STR, PREFS_USERDATA_PID,
    PREFS_USERDATA_PACKAGE_ID, PREFS_USERDATA_SUBSCRIBER_NAME, PREFS_USERDATA_TIMEZONE, PREFS_USERDATA_VERSION,
    PREFS_USERDATA_SUBSCRIBER_PIN, PREFS_USERDATA_SCREEN_SAVER_TIME, PREFS_USERDATA_LOGO_URL,
    PREFS_USERDATA_SUBSCRIBER_ID, PREFS_USERDATA_LAST_NAME, PREFS_USERDATA_START_CHANNEL_ID,
    PREFS_USERDATA_CHAT_PUBLISH_KEY, PREFS_USERDATA_CHAT_SUBSCRIBE_KEY, PREFS_IS_GUEST_MODE_ACTIVE,
)

/**
 * The app's values in the PREFS_FILE SharedPreferences, under the keys above.
 */
class TordanorSharedPreferences(context: Context) : SharedPreferencesGet {

    // MODE_PRIVATE keeps the file readable only by this app; Android hands every caller in the
    // process the same SharedPreferences object for a given name, so several instances of this
    // class see the same values.
    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    // Used only to turn the statistics snapshot into JSON and back.
    private val gson = Gson()

    /**
     * Null when no session is stored.
     */
    fun getSessionId(): String? = prefs.getString(PREFS_USERDATA_SESSION_ID, null)?.takeIf { it.isNotBlank() }

    // An empty or blank id can be stored, but getSessionId reads it back as null.
    fun saveSessionId(sessionId: String) {
        prefs.edit().putString(PREFS_USERDATA_SESSION_ID, sessionId).apply()
    }

    // Removing the key makes getSessionId return null again; clearLoginData does not touch this
    // key.
    fun clearSessionId() {
        prefs.edit().remove(PREFS_USERDATA_SESSION_ID).apply()
    }

    /**
     * The server a redirect sent the app to; null when none is stored.
     */
    fun getServerRedirectUrl(): String? = prefs.getString(PREFS_SERVER_REDIRECT_URL, null)?.takeIf { it.isNotBlank() }

    fun saveServerRedirectUrl(url: String) {
        prefs.edit().putString(PREFS_SERVER_REDIRECT_URL, url).apply()
    }

    fun clearServerRedirectUrl() {
        prefs.edit().remove(PREFS_SERVER_REDIRECT_URL).apply()
    }

    /**
     * Each field under its PREFS_USERDATA_ key; a null field removes its key. The package name stored
     * before becomes the previous one when the package changes.
     */
    fun saveLoginData(data: LoginSendToRepositoryDTO) {
        // The old package has to be read before the editor is applied; once apply runs, the
        // in-memory value already holds the new package. If "Basic" is stored and data.packageName
        // is "Premium", "Basic" becomes the previous package; if the package is unchanged or none
        // is stored, the previous value stays as it was.
        val currentPackage = getCurrentPackage()
        val editor = prefs.edit()
        if (currentPackage.isNotEmpty() && currentPackage != data.packageName) {
            editor.putString(PREFS_USERDATA_PREVIOUS_PACKAGE_NAME, currentPackage)
        }
        // All writes go into one editor and one apply, so readers never see a mix of old and new
        // login fields. The guest flag is always written, even when data.isGuestMode is false.
        editor.putString(PREFS_USERDATA_ACCOUNT_NUMBER, data.accountNumber)
            .putOrRemove(PREFS_USERDATA_API_VERSION, data.apiVersion)
            .putOrRemove(PREFS_USERDATA_DEVICE_EXTERNAL_IP, data.deviceExternalIP)
            .putOrRemove(PREFS_USERDATA_DEVICE_FIRMWARE, data.deviceFirmware)
            .putOrRemove(PREFS_USERDATA_DEVICE_ISP, data.deviceISP)
            .putOrRemove(PREFS_USERDATA_DEVICE_IDENTIFIER, data.deviceIdentifier)
            .putOrRemove(PREFS_USERDATA_DEVICE_MODEL, data.deviceModel)
            .putOrRemove(PREFS_USERDATA_EXPIRATION_TIME_STR, data.expirationTime)
            .putOrRemove(PREFS_USERDATA_DEVICES, data.devices)
            .putOrRemove(PREFS_USERDATA_LOCATION_FULL, data.location)
            .putOrRemove(PREFS_USERDATA_PACKAGE_NAME, data.packageName)
            .putOrRemove(PREFS_USERDATA_PROFILE_ID_STR, data.profileId)
            .putOrRemove(PREFS_USERDATA_PID, data.providerId)
            .putOrRemove(PREFS_USERDATA_PACKAGE_ID, data.packageId)
            .putOrRemove(PREFS_USERDATA_SUBSCRIBER_NAME, data.subscriberName)
            .putOrRemove(PREFS_USERDATA_TIMEZONE, data.timezone)
            .putOrRemove(PREFS_USERDATA_VERSION, data.version)
            .putOrRemove(PREFS_USERDATA_SUBSCRIBER_PIN, data.subscriberPin)
            .putOrRemove(PREFS_USERDATA_SCREEN_SAVER_TIME, data.screenSaverTime)
            .putOrRemove(PREFS_USERDATA_LOGO_URL, data.logoUrl)
            .putOrRemove(PREFS_USERDATA_SUBSCRIBER_ID, data.subscriberId)
            .putOrRemove(PREFS_USERDATA_LAST_NAME, data.lastName)
            .putOrRemove(PREFS_USERDATA_START_CHANNEL_ID, data.startChannelId)
            .putOrRemove(PREFS_USERDATA_CHAT_PUBLISH_KEY, data.chatPublishKey)
            .putOrRemove(PREFS_USERDATA_CHAT_SUBSCRIBE_KEY, data.chatSubscribeKey)
            .putBoolean(PREFS_IS_GUEST_MODE_ACTIVE, data.isGuestMode)
            .apply()
    }

    // Mirrors saveLoginData key for key. The reader's type must match the type putOrRemove chose
    // when writing (devices, startChannelId and screenSaverTime as numbers, the rest as strings),
    // because reading a key with the wrong type throws ClassCastException. Absent numeric keys
    // come back null, and an absent account number comes back empty.
    override fun getStoredLoginData(): LoginSendToRepositoryDTO = LoginSendToRepositoryDTO(
        accountNumber = string(PREFS_USERDATA_ACCOUNT_NUMBER).orEmpty(),
        apiVersion = string(PREFS_USERDATA_API_VERSION),
        deviceExternalIP = string(PREFS_USERDATA_DEVICE_EXTERNAL_IP),
        deviceFirmware = string(PREFS_USERDATA_DEVICE_FIRMWARE),
        deviceISP = string(PREFS_USERDATA_DEVICE_ISP),
        deviceIdentifier = string(PREFS_USERDATA_DEVICE_IDENTIFIER),
        deviceModel = string(PREFS_USERDATA_DEVICE_MODEL),
        expirationTime = string(PREFS_USERDATA_EXPIRATION_TIME_STR),
        devices = intOrNull(PREFS_USERDATA_DEVICES),
        location = string(PREFS_USERDATA_LOCATION_FULL),
        packageName = string(PREFS_USERDATA_PACKAGE_NAME),
        profileId = string(PREFS_USERDATA_PROFILE_ID_STR),
        providerId = string(PREFS_USERDATA_PID),
        packageId = string(PREFS_USERDATA_PACKAGE_ID),
        subscriberName = string(PREFS_USERDATA_SUBSCRIBER_NAME),
        timezone = string(PREFS_USERDATA_TIMEZONE),
        version = string(PREFS_USERDATA_VERSION),
        subscriberPin = string(PREFS_USERDATA_SUBSCRIBER_PIN),
        screenSaverTime = longOrNull(PREFS_USERDATA_SCREEN_SAVER_TIME),
        logoUrl = string(PREFS_USERDATA_LOGO_URL),
        subscriberId = string(PREFS_USERDATA_SUBSCRIBER_ID),
        lastName = string(PREFS_USERDATA_LAST_NAME),
        startChannelId = intOrNull(PREFS_USERDATA_START_CHANNEL_ID),
        chatPublishKey = string(PREFS_USERDATA_CHAT_PUBLISH_KEY),
        chatSubscribeKey = string(PREFS_USERDATA_CHAT_SUBSCRIBE_KEY),
        isGuestMode = isGuestMode(),
    )

    /**
     * Leaves the session id, the pid the user chose and the previous package.
     */
    override fun clearLoginData() {
        // Each key saveLoginData writes has to be listed in LOGIN_DATA_KEYS, or it outlives a
        // logout; all removals go through one apply.
        val editor = prefs.edit()
        LOGIN_DATA_KEYS.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * The MAC address and serial are the ones the device keeps (PREFS_DEVICE_MAC_ADDRESS,
     * PREFS_DEVICE_SERIAL); empty until generated.
     */
    fun saveLoginSystemData(data: LoginGetFromSystemDTO) {
        // One editor commits all three device values together.
        prefs.edit()
            .putString(PREFS_DEVICE_MAC_ADDRESS, data.macAddress)
            .putString(PREFS_DEVICE_SERIAL, data.serialNumber)
            .putInt(PREFS_VERSION_SERIAL_NUMBER_TYPE, data.versionSerialNumberType)
            .apply()
    }

    // Argument order must match the LoginGetFromSystemDTO constructor: MAC address, serial, then
    // the serial type, which is 0 when none is stored.
    override fun getStoredLoginSystemData(): LoginGetFromSystemDTO = LoginGetFromSystemDTO(
        string(PREFS_DEVICE_MAC_ADDRESS).orEmpty(),
        string(PREFS_DEVICE_SERIAL).orEmpty(),
        prefs.getInt(PREFS_VERSION_SERIAL_NUMBER_TYPE, 0),
    )

    // Defaults to true, so the app counts as on its first launch until discardFirstAppLaunch
    // stores false.
    override fun isFirstAppLaunch(): Boolean = prefs.getBoolean(PREFS_FIRST_APP_LAUNCH, true)

    override fun discardFirstAppLaunch() {
        prefs.edit().putBoolean(PREFS_FIRST_APP_LAUNCH, false).apply()
    }

    override fun isDefaultThemeChecked(): Boolean = prefs.getBoolean(PREFS_DEFAULT_THEME_CHECKED, false)

    override fun saveDefaultThemeChecked(isChecked: Boolean) {
        prefs.edit().putBoolean(PREFS_DEFAULT_THEME_CHECKED, isChecked).apply()
    }

    override fun getDefaultProfileId(): String = string(PREFS_DEFAULT_PROFILE_ID).orEmpty()

    override fun saveDefaultProfileId(defaultProfileId: String) {
        prefs.edit().putString(PREFS_DEFAULT_PROFILE_ID, defaultProfileId).apply()
    }

    override fun getDefaultProfileName(): String = string(PREFS_DEFAULT_PROFILE_NAME).orEmpty()

    override fun saveDefaultProfileName(defaultProfileName: String) {
        prefs.edit().putString(PREFS_DEFAULT_PROFILE_NAME, defaultProfileName).apply()
    }

    /**
     * Null removes the stored profile id.
     */
    override fun saveProfileID(id: Int?) {
        // The id is stored as text, so 7 becomes "7"; this matches the string saveLoginData writes
        // under the same key, and getStoredLoginData reads it back as profileId.
        prefs.edit().putOrRemove(PREFS_USERDATA_PROFILE_ID_STR, id?.toString()).apply()
    }

    /**
     * The provider id the user chose; empty when none is stored.
     */
    override fun getPid(): String = string(PREFS_DEVICE_LATEST_SUCCES_PID).orEmpty()

    override fun savePid(pid: String) {
        prefs.edit().putString(PREFS_DEVICE_LATEST_SUCCES_PID, pid).apply()
    }

    override fun clearPid() {
        prefs.edit().remove(PREFS_DEVICE_LATEST_SUCCES_PID).apply()
    }

    /**
     * The provider id of the last login's data.
     */
    override fun getUserDataPid(): String = string(PREFS_USERDATA_PID).orEmpty()

    // Its key is separate from PREFS_USERDATA_PACKAGE_ID, so a new login does not overwrite this
    // value and clearLoginData does not remove it.
    override fun getPackageID(): String = string(PREFS_DEVICE_LATEST_SUCCES_PACKAGE_ID).orEmpty()

    override fun savePackageID(packageId: String) {
        prefs.edit().putString(PREFS_DEVICE_LATEST_SUCCES_PACKAGE_ID, packageId).apply()
    }

    // Empty before any login stores a package name; saveLoginData compares against this value when
    // it decides whether to record a previous package.
    override fun getCurrentPackage(): String = prefs.getString(PREFS_USERDATA_PACKAGE_NAME, null).orEmpty()

    override fun getPreviousPackage(): String = prefs.getString(PREFS_USERDATA_PREVIOUS_PACKAGE_NAME, null).orEmpty()

    // Reads the PIN from the last login's data, so it is empty after clearLoginData.
    override fun getPinCode(): String = prefs.getString(PREFS_USERDATA_SUBSCRIBER_PIN, null).orEmpty()

    override fun getAppPackageLogoUrl(): String = string(PREFS_USERDATA_LOGO_URL).orEmpty()

    override fun clearAppLogoUrl() {
        prefs.edit().remove(PREFS_USERDATA_LOGO_URL).apply()
    }

    /**
     * Null when the last login gave no start channel.
     */
    override fun getStartChannelId(): Int? = intOrNull(PREFS_USERDATA_START_CHANNEL_ID)

    /**
     * The last login's value, else SCREEN_SAVER_TIME_DEF_VALUE_IN_MIN.
     */
    override fun getScreenSaverTime(): Long =
        prefs.getLong(PREFS_USERDATA_SCREEN_SAVER_TIME, SCREEN_SAVER_TIME_DEF_VALUE_IN_MIN.toLong())

    // ChatUserData takes the subscribe key first and the publish key second; swapping the
    // arguments would swap the two keys.
    override fun getChatUserData(): ChatUserData = ChatUserData(
        prefs.getString(PREFS_USERDATA_CHAT_SUBSCRIBE_KEY, null).orEmpty(),
        prefs.getString(PREFS_USERDATA_CHAT_PUBLISH_KEY, null).orEmpty(),
    )

    /**
     * Whether the last login was a guest login.
     */
    override fun isGuestMode(): Boolean = prefs.getBoolean(PREFS_IS_GUEST_MODE_ACTIVE, false)

    /**
     * Whether the server allows guest logins.
     */
    override fun getIsGuestModeEnabled(): Boolean = prefs.getBoolean(PREFS_IS_GUEST_MODE_AVAILABLE, false)

    // setupFeaturesDataAllowed writes the same key, so whichever of the two runs last decides the
    // value.
    override fun setGuestModeEnable(isGuestEnable: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_GUEST_MODE_AVAILABLE, isGuestEnable).apply()
    }

    override fun getIsLoginByPhoneEnabled(): Boolean = prefs.getBoolean(PREFS_IS_LOGIN_BY_PHONE_ENABLED, false)

    override fun getIsLoginByQREnabled(): Boolean = prefs.getBoolean(PREFS_IS_LOGIN_BY_QR_ENABLED, false)

    // Shares its key with setupFeaturesDataAllowed; the last write wins.
    override fun saveIsLoginByQREnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_LOGIN_BY_QR_ENABLED, enabled).apply()
    }

    override fun getIsRegisterAllowed(): Boolean = prefs.getBoolean(PREFS_REGISTER_AVAILABLE, false)

    override fun getIsResetPasswordAllowed(): Boolean = prefs.getBoolean(PREFS_RESET_PASSWORD_AVAILABLE, false)

    // The same key is written by setupFeaturesDataAllowed and by setSocialData, so the later of
    // the two calls decides the value.
    override fun getIsFacebookLoginAllowed(): Boolean = prefs.getBoolean(PREFS_FACEBOOK_LOGIN_AVAILABLE, false)

    override fun getFacebookAppId(): String = string(PREFS_FACEBOOK_APP_ID).orEmpty()

    override fun getFacebookClientToken(): String = string(PREFS_FACEBOOK_CLIENT_TOKEN).orEmpty()

    override fun getCountryIso(): String = string(PREFS_COUNTRY_ISO).orEmpty()

    /**
     * The server's login features; a null country removes the stored one.
     */
    override fun setupFeaturesDataAllowed(featuresData: FeaturesDataDto) {
        // One apply commits every login feature flag together, and each flag is overwritten on
        // every call.
        prefs.edit()
            .putBoolean(PREFS_REGISTER_AVAILABLE, featuresData.isRegistrationEnabled)
            .putBoolean(PREFS_RESET_PASSWORD_AVAILABLE, featuresData.isResetPasswordEnabled)
            .putBoolean(PREFS_FACEBOOK_LOGIN_AVAILABLE, featuresData.isFacebookLoginEnable)
            .putBoolean(PREFS_IS_GUEST_MODE_AVAILABLE, featuresData.isGuestModeEnable)
            .putBoolean(PREFS_IS_LOGIN_BY_QR_ENABLED, featuresData.isSignInByQrCodeEnabled)
            .putBoolean(PREFS_IS_LOGIN_BY_PHONE_ENABLED, featuresData.isSignInWithPhoneEnabled)
            .putOrRemove(PREFS_COUNTRY_ISO, featuresData.countryIso)
            .apply()
    }

    /**
     * Null ids remove the stored ones. isNeedLogOutFacebook is not stored.
     */
    override fun setSocialData(data: SocialLoginDto) {
        // Writes the social login flag again, after setupFeaturesDataAllowed may already have set
        // it.
        prefs.edit()
            .putOrRemove(PREFS_FACEBOOK_APP_ID, data.facebookAppId)
            .putOrRemove(PREFS_FACEBOOK_CLIENT_TOKEN, data.facebookClientToken)
            .putBoolean(PREFS_FACEBOOK_LOGIN_AVAILABLE, data.isFacebookLoginAllowed)
            .apply()
    }

    // Every feature getter from here on goes through isFeatureAvailable, so each one returns true
    // before the server has sent anything.
    override fun isFeaturedEnabled(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_FEATURED)

    override fun isChatAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_CHAT)

    override fun isMoviesAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_MOVIES)

    override fun isTvshowAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_TVSHOW)

    override fun isLibraryAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_LIBRARY)

    override fun isCatchUpAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_CATCH_UP)

    override fun isEPGAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_EPG)

    override fun isTVAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_TV)

    override fun isLiveEventsAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_LIVE_EVENTS)

    override fun isLiveEventsRecordsAvailability(): Boolean =
        isFeatureAvailable(PREFS_FEATURE_AVAILABLE_LIVE_EVENTS_RECORDS)

    override fun isInAppCredentialChangeAvailable(): Boolean =
        isFeatureAvailable(PREFS_FEATURE_AVAILABLE_IN_APP_CREDENTIAL_CHANGE)

    // No method of this class writes the TOA, live events records or in-app credential change
    // keys, so through this class they stay at the absent default and read as available.
    override fun isToaAvailable(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_TOA)

    // saveFeaturesOnModuleAvailables passes non-null Booleans, so these keys hold only 0 or 1 once
    // saved, and read as true before the first save.
    override fun isMovieFeaturesAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURES_MOVIE_MODULE_PAGE_AVAILABLE)

    override fun isTvFeaturesAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURES_TV_MODULE_PAGE_AVAILABLE)

    override fun isTvShowFeaturesAvailability(): Boolean =
        isFeatureAvailable(PREFS_FEATURES_TV_SHOW_MODULE_PAGE_AVAILABLE)

    /**
     * Stores the flags as the server sent them; null means the server did not send the flag.
     */
    fun saveFeaturesAvailability(
        tv: Boolean? = null,
        epg: Boolean? = null,
        catchUp: Boolean? = null,
        movies: Boolean? = null,
        tvShows: Boolean? = null,
        liveEvents: Boolean? = null,
        library: Boolean? = null,
        featured: Boolean? = null,
        chat: Boolean? = null,
    ) {
        // Every call writes all nine keys, and an argument left out writes -1. Calling with tv =
        // false and then with only epg = true turns TV back to -1, which reads as available.
        prefs.edit()
            .putInt(PREFS_FEATURE_AVAILABLE_TV, featureValue(tv))
            .putInt(PREFS_FEATURE_AVAILABLE_EPG, featureValue(epg))
            .putInt(PREFS_FEATURE_AVAILABLE_CATCH_UP, featureValue(catchUp))
            .putInt(PREFS_FEATURE_AVAILABLE_MOVIES, featureValue(movies))
            .putInt(PREFS_FEATURE_AVAILABLE_TVSHOW, featureValue(tvShows))
            .putInt(PREFS_FEATURE_AVAILABLE_LIVE_EVENTS, featureValue(liveEvents))
            .putInt(PREFS_FEATURE_AVAILABLE_LIBRARY, featureValue(library))
            .putInt(PREFS_FEATURE_AVAILABLE_FEATURED, featureValue(featured))
            .putInt(PREFS_FEATURE_AVAILABLE_CHAT, featureValue(chat))
            .apply()
    }

    /**
     * The flags of a login answer; those it has no field for are stored as not sent.
     */
    override fun saveFeaturesAvailability(data: LoginNetResult) = saveFeaturesAvailability(
        tv = data.isTvEnabled,
        epg = data.isEpgEnabled,
        catchUp = data.isCatchUpEnabled,
        movies = data.isMoviesEnabled,
        tvShows = data.isTvshowEnabled,
        library = data.isLibraryEnabled,
    )

    // Non-null flags go through featureValue, so only 1 or 0 is stored here; -1 never comes from
    // this method.
    override fun saveFeaturesOnModuleAvailables(
        isTvFeaturesModulePageEnabled: Boolean,
        isTvShowFeaturesModulePageEnabled: Boolean,
        isMovieFeaturesModulePageEnabled: Boolean,
    ) {
        prefs.edit()
            .putInt(PREFS_FEATURES_TV_MODULE_PAGE_AVAILABLE, featureValue(isTvFeaturesModulePageEnabled))
            .putInt(PREFS_FEATURES_TV_SHOW_MODULE_PAGE_AVAILABLE, featureValue(isTvShowFeaturesModulePageEnabled))
            .putInt(PREFS_FEATURES_MOVIE_MODULE_PAGE_AVAILABLE, featureValue(isMovieFeaturesModulePageEnabled))
            .apply()
    }

    /**
     * 0 until a count is stored; nothing stores one yet.
     */
    override fun getCatchupDaysCount(): Int = prefs.getInt(PREFS_FEATURE_CATCHUP_DAYS_COUNT, 0)

    // Holds AppTheme.name as written by saveAppTheme, so renaming an enum constant leaves the old
    // name stored; the build's light theme is the fallback.
    override fun getStoredAppTheme(): String =
        prefs.getString(PREFS_MAIN_FRAME_APP_THEME, null) ?: BuildConfig.MOBILE_DEF_LIGTH_THEME

    override fun saveAppTheme(appTheme: AppTheme) {
        prefs.edit().putString(PREFS_MAIN_FRAME_APP_THEME, appTheme.name).apply()
    }

    // Falls back to BuildConfig.DEFAULT_LANG until the user saves a language.
    override fun getStoredLanguage(): String =
        prefs.getString(PREFS_SETTINGS_DEFAULT_APP_LANGUAGE, null) ?: BuildConfig.DEFAULT_LANG

    override fun saveAppLanguage(lang: String) {
        prefs.edit().putString(PREFS_SETTINGS_DEFAULT_APP_LANGUAGE, lang).apply()
    }

    // Arguments follow the SettingsDataDTO constructor order: audio, subtitles, time format,
    // language.
    override fun getStoredSettingsData(): SettingsDataDTO =
        SettingsDataDTO(getDefaultAudioLang(), getDefaultSubsTrack(), getTimeFormat(), getStoredLanguage())

    // Falls back to the build's default audio language until setDefaultAudioLang runs.
    override fun getDefaultAudioLang(): String =
        prefs.getString(PREFS_SETTINGS_DEFAULT_AUDIO, null) ?: BuildConfig.DEFAULT_AUDIO_LANG

    override fun setDefaultAudioLang(audioLang: String) {
        prefs.edit().putString(PREFS_SETTINGS_DEFAULT_AUDIO, audioLang).apply()
    }

    override fun isDefaultAudioLangOverrided(): Boolean =
        prefs.getBoolean(PREFS_SETTINGS_DEFAULT_AUDIO_OVERRIDED, false)

    // Can only set the flag to true; no method here sets it back to false.
    override fun setDefaultAudioLangOverrided() {
        prefs.edit().putBoolean(PREFS_SETTINGS_DEFAULT_AUDIO_OVERRIDED, true).apply()
    }

    /**
     * Empty when no subtitle track is chosen.
     */
    override fun getDefaultSubsTrack(): String = string(PREFS_SETTINGS_DEFAULT_SUBS).orEmpty()

    override fun setDefaultSubsTrack(subsLang: String) {
        prefs.edit().putString(PREFS_SETTINGS_DEFAULT_SUBS, subsLang).apply()
    }

    /**
     * 0 until the user picks a format.
     */
    override fun getTimeFormat(): Int = prefs.getInt(PREFS_SETTINGS_DEFAULT_TIME_FORMAT, 0)

    override fun setTimeFormat(timeFormat: Int) {
        prefs.edit().putInt(PREFS_SETTINGS_DEFAULT_TIME_FORMAT, timeFormat).apply()
    }

    /**
     * 0 until a value is stored.
     */
    override fun getAutoScrollIn(): Int = prefs.getInt(PREFS_BANNERS_AUTOSCROLL_IN, 0)

    override fun saveAutoScrollIn(autoScrollIn: Int) {
        prefs.edit().putInt(PREFS_BANNERS_AUTOSCROLL_IN, autoScrollIn).apply()
    }

    override fun saveAutoScrollEnabled(autoScrollEnabled: Boolean) {
        prefs.edit().putBoolean(PREFS_BANNERS_AUTOSCROLL_ENABLE, autoScrollEnabled).apply()
    }

    // 0 means the content has never been updated, so any elapsed-time check against it counts as
    // overdue.
    override fun getTvContentLastUpdateTime(): Long = prefs.getLong(PREFS_TV_CONTENT_LAST_UPDATE_TIME, 0L)

    override fun saveTvContentLastUpdateTime(lastUpdateTime: Long) {
        prefs.edit().putLong(PREFS_TV_CONTENT_LAST_UPDATE_TIME, lastUpdateTime).apply()
    }

    override fun getLastDbMoviesUpdateTime(): Long = prefs.getLong(PREFS_LAST_MOVIES_DB_UPDATE_TIME, 0L)

    override fun saveLastDbMoviesUpdateTime(lastUpdateTime: Long) {
        prefs.edit().putLong(PREFS_LAST_MOVIES_DB_UPDATE_TIME, lastUpdateTime).apply()
    }

    override fun getLastDbTvshowUpdateTime(): Long = prefs.getLong(PREFS_LAST_TVSHOW_DB_UPDATE_TIME, 0L)

    override fun saveLastDbTvshowUpdateTime(lastUpdateTime: Long) {
        prefs.edit().putLong(PREFS_LAST_TVSHOW_DB_UPDATE_TIME, lastUpdateTime).apply()
    }

    // MediaDataSourceImpl reads and writes this value through getLastDrmClearTime and
    // saveLatDrmLicenseClearTime.
    override fun getLastClearDrmTime(): Long = prefs.getLong(PREFS_LAST_DRM_CLEAR_UPDATE_TIME, 0L)

    override fun saveLastClearDrmTime(time: Long) {
        prefs.edit().putLong(PREFS_LAST_DRM_CLEAR_UPDATE_TIME, time).apply()
    }

    /**
     * Empty when no license is stored.
     */
    override fun getLastSavedLicense(): String = string(PREFS_PERSISTENT_LICENSE).orEmpty()

    // Replaces any license stored before; only one license string is kept.
    override fun saveLastLicense(licenseByte64: String) {
        prefs.edit().putString(PREFS_PERSISTENT_LICENSE, licenseByte64).apply()
    }

    // 0 until a position is saved, so playback started from this value begins at the start.
    override fun getLatestPosition(): Long = prefs.getLong(PREFS_PIP_LATEST_POSITION, 0L)

    override fun saveLatestPosition(position: Long) {
        prefs.edit().putLong(PREFS_PIP_LATEST_POSITION, position).apply()
    }

    /**
     * -1 until a channel is saved.
     */
    override fun getLatestTVChannelId(): Int = prefs.getInt(PREFS_TV_LATEST_TV_CHANNEL, -1)

    override fun saveLatestTVChannel(id: Int) {
        prefs.edit().putInt(PREFS_TV_LATEST_TV_CHANNEL, id).apply()
    }

    /**
     * Empty when nothing is saved for the media.
     */
    override fun getLastSelectedAudioIndex(mediaId: String): String =
        string(PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT + mediaId).orEmpty()

    // Writes only the key for this media; other media keep their own saved index.
    override fun saveLastSelectedAudioIndex(mediaId: String, index: String) {
        prefs.edit().putString(PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT + mediaId, index).apply()
    }

    override fun getLastSelectedSubIndex(mediaId: String): String =
        string(PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT + mediaId).orEmpty()

    override fun saveLastSelectedSubIndex(mediaId: String, index: String) {
        prefs.edit().putString(PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT + mediaId, index).apply()
    }

    // Off until the user turns background playback on.
    override fun getPlayingInBgModeOption(): Boolean = prefs.getBoolean(PREFS_PLAYER_BG_MODE_OPT, false)

    override fun savePlayingInBgModeOption(playingInBgMode: Boolean) {
        prefs.edit().putBoolean(PREFS_PLAYER_BG_MODE_OPT, playingInBgMode).apply()
    }

    override fun getPlayerMuteOption(): Boolean = prefs.getBoolean(PREFS_PLAYER_MUTE_OPT, false)

    override fun savePlayerMuteOption(mute: Boolean) {
        prefs.edit().putBoolean(PREFS_PLAYER_MUTE_OPT, mute).apply()
    }

    /**
     * On first use stores the build's choice: the device's player unless the build prefers ExoPlayer.
     */
    override fun isDeviceDefaultPlayerUsedAndSetFirstValueIfNeeded(): Boolean {
        // contains tells "never set" apart from a stored false. With EXOPLAYER_PRIORITY true the
        // first call stores false; apply updates the in-memory value at once, so the getBoolean
        // below already returns it, and its fallback false is not reached after the write.
        if (!prefs.contains(PREFS_DEVICE_DEFAULT_PLAYER)) changeDevicePrefPlayerOption(!BuildConfig.EXOPLAYER_PRIORITY)
        return prefs.getBoolean(PREFS_DEVICE_DEFAULT_PLAYER, false)
    }

    // Once any value is stored, the first-use branch above never runs again.
    override fun changeDevicePrefPlayerOption(defPlayer: Boolean) {
        prefs.edit().putBoolean(PREFS_DEVICE_DEFAULT_PLAYER, defPlayer).apply()
    }

    /**
     * Empty until a player type is set.
     */
    override fun getPlayerType(): String = string(PREFS_PIP_PLAYER_TYPE).orEmpty()

    override fun setPlayerType(playerType: String) {
        prefs.edit().putString(PREFS_PIP_PLAYER_TYPE, playerType).apply()
    }

    override fun getIsPipMode(): Boolean = prefs.getBoolean(PREFS_IS_PIP_MODE, false)

    override fun setIsPipMode(isPip: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_PIP_MODE, isPip).apply()
    }

    // The running flag lives only in preferences, so a value stored before the app is killed is
    // still there on the next launch.
    override fun getPipActivityIsRunning(): Boolean = prefs.getBoolean(PREFS_IS_PIP_ACTIVITY_RUNNING, false)

    override fun setPipActivityIsRunning(isRunning: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_PIP_ACTIVITY_RUNNING, isRunning).apply()
    }

    override fun getDiagnosticShowPlayerDebugViews(): Boolean =
        prefs.getBoolean(QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS, false)

    override fun saveDiagnosticShowPlayerDebugViews(showPlayerDebugViews: Boolean) {
        prefs.edit().putBoolean(QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS, showPlayerDebugViews).apply()
    }

    // False until a value is stored; no method of this class writes it.
    override fun isEnabledBarcodeSizeCheck(): Boolean = prefs.getBoolean(PREFS_BARCODE_ENABLE_SIZE_CHECK, false)

    /**
     * 0 until a width is stored.
     */
    override fun getBarcodeMinimumWidth(): Int = prefs.getInt(PREFS_BARCODE_MINIMUM_WIDTH, 0)

    // Reads the key that saveCameraPreviewSize writes, even though the getter and setter names
    // differ.
    override fun getBarcodePreviewSize(): String = string(PREFS_CAMERA_PREVIEW_SIZE).orEmpty()

    override fun saveCameraPreviewSize(previewSize: String) {
        prefs.edit().putString(PREFS_CAMERA_PREVIEW_SIZE, previewSize).apply()
    }

    // Reads the key that saveCameraPictureSize writes.
    override fun getBarcodePictureSize(): String = string(PREFS_CAMERA_PICTURE_SIZE).orEmpty()

    override fun saveCameraPictureSize(pictureSize: String) {
        prefs.edit().putString(PREFS_CAMERA_PICTURE_SIZE, pictureSize).apply()
    }

    /**
     * Empty until a URL is stored.
     */
    override fun getAnalyticsServiceUrl(): String = string(PREFS_ANALYTICS_SERVICE_URL).orEmpty()

    /**
     * No maintenance time is stored in this version, so there is nothing to clear.
     */
    override fun clearMaintenanceTime() {}

    /**
     * Replaces the stored snapshot with stats.
     */
    override fun saveStatistic(stats: List<Stat>) {
        // A List is serialized as a JSON array, which is what the Array<Stat> read below expects.
        prefs.edit().putString(PREFS_STATISTIC_SESSION_SNAPSHOT, gson.toJson(stats)).apply()
    }

    /**
     * Empty when nothing is stored or the stored text cannot be read.
     */
    override fun getOldSessionStatisticData(): Collection<Stat> {
        // An absent key returns early, before Gson is called.
        val json = prefs.getString(PREFS_STATISTIC_SESSION_SNAPSHOT, null) ?: return emptyList()
        return try {
            // Gson returns null for empty input, and the null-safe toList plus orEmpty turn that
            // into an empty list.
            gson.fromJson(json, Array<Stat>::class.java)?.toList().orEmpty()
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    // After this, getOldSessionStatisticData returns an empty list until saveStatistic runs again.
    override fun clearOldSessionStatisticData() {
        prefs.edit().remove(PREFS_STATISTIC_SESSION_SNAPSHOT).apply()
    }

    /**
     * 0 when the session has never been refreshed.
     */
    override fun getLastSessionRefreshing(): Long = prefs.getLong(PREFS_LAST_SESSION_REFRESHING_TIME, 0L)

    override fun setLastSessionRefreshingTime(lastRefreshingTime: Long) {
        prefs.edit().putLong(PREFS_LAST_SESSION_REFRESHING_TIME, lastRefreshingTime).apply()
    }

    // Throws ClassCastException if the key holds a value of another type, so each key must keep
    // one type.
    private fun string(key: String): String? = prefs.getString(key, null)

    // getInt needs a non-null default, so contains decides first: an absent key gives null, while
    // a stored 0 gives 0.
    private fun intOrNull(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    // Same contains check as intOrNull, which keeps an absent key apart from a stored 0L.
    private fun longOrNull(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null

    // The overload is picked by the argument's static type, so the type written here fixes which
    // reader can load the key.
    private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?): SharedPreferences.Editor =
        if (value == null) remove(key) else putString(key, value)

    private fun SharedPreferences.Editor.putOrRemove(key: String, value: Int?): SharedPreferences.Editor =
        if (value == null) remove(key) else putInt(key, value)

    private fun SharedPreferences.Editor.putOrRemove(key: String, value: Long?): SharedPreferences.Editor =
        if (value == null) remove(key) else putLong(key, value)

    /**
     * A flag the server never sent (KEY_FEATURE_AVAILABLE_NULL) counts as available; only an explicit
     * KEY_FEATURE_AVAILABLE_FALSE turns the feature off.
     */
    private fun isFeatureAvailable(key: String): Boolean =
        prefs.getInt(key, KEY_FEATURE_AVAILABLE_NULL) != KEY_FEATURE_AVAILABLE_FALSE

    // Maps true to 1, false to 0 and null to -1, the three states isFeatureAvailable reads.
    private fun featureValue(isAvailable: Boolean?): Int = when (isAvailable) {
        true -> KEY_FEATURE_AVAILABLE_TRUE
        false -> KEY_FEATURE_AVAILABLE_FALSE
        null -> KEY_FEATURE_AVAILABLE_NULL
    }
}
