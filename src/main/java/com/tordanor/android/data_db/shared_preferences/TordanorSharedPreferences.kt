package com.tordanor.android.data_db.shared_preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.ChatUserData
import com.tordanor.android.base_core.domain.media.Stat

/**
 * Every value stored below lives in the file with this name, so renaming it starts an empty file
 * and loses all saved settings.
 */
const val PREFS_FILE = "Shared_Pref"

const val PREFS_MAIN_FRAME_APP_THEME = "PREFS_MAIN_FRAME_APP_THEME"
const val PREFS_TV_CONTENT_LAST_UPDATE_TIME = "PREFS_TV_CONTENT_LAST_UPDATE_TIME"
/**
 * These key strings are what is written to disk. Changing a value orphans the data already stored
 * under the old string, even where the constant name stays the same.
 */
const val PREFS_PLAYER_BG_MODE_OPT = "Player_Bg_Mode_Option"
/**
 * The constant name and its key differ: the movies timestamp is stored under
 * "PREFS_LAST_DB_UPDATE_TIME".
 */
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
 * This is a default value, not a key: 3 * 60 = 180 minutes.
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
 * Private keys can be used only in this file, while the public ones above can also be read
 * elsewhere.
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
 * The key strings here differ from those at 186 and 193 by an extra "S" or an underscore. They
 * must stay distinct, or two flags would overwrite each other.
 */
private const val PREFS_FEATURES_TV_SHOW_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_TV_SHOW"
private const val PREFS_FEATURES_MOVIE_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_MOVIE"
private const val PREFS_FEATURES_TV_MODULE_PAGE_AVAILABLE = "PREFS_FEATURES_AVAILABLE_TV"
private const val PREFS_IS_GUEST_MODE_AVAILABLE = "PREFS_IS_GUEST_MODE_AVAILABLE"
private const val PREFS_FEATURE_AVAILABLE_IN_APP_CREDENTIAL_CHANGE = "PREFS_FEATURE_AVAILABLE_IN_APP_CREDENTIAL_CHANGE"
/**
 * The movies flag is stored under the "VOD" key.
 */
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
 * The "_Name" suffix here and at 204 is part of the stored key and must be kept.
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
 * Three values are used, so an unset feature (-1) can be told apart from a disabled one (0). All
 * three must stay distinct.
 */
private const val KEY_FEATURE_AVAILABLE_NULL = -1
private const val KEY_FEATURE_AVAILABLE_FALSE = 0
private const val KEY_FEATURE_AVAILABLE_TRUE = 1
private const val PREFS_ANALYTICS_SERVICE_URL = "PREFS_ANALYTICS_SERVICE_URL"

private const val PREFS_PLAYER_MUTE_OPT = "Player_Mute_Option"
private const val PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT =
        "PREFS_PLAYER_LAST_SELECTED_AUDIO_INDEX_OPT"
private const val PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT =
        "PREFS_PLAYER_LAST_SELECTED_SUB_INDEX_OPT"
private const val PREFS_PERSISTENT_LICENSE = "PREFS_PERSISTENT_LICENSE"

/**
 * Unlike its neighbours this key is public, so code outside this file can refer to it.
 */
const val QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS = "QA_DIAGNOSTIC_SHOW_PLAYER_DEBUG_VIEWS"

private const val PREFS_TV_LATEST_TV_CHANNEL = "PREFS_TV_LATEST_TV_CHANNEL"

private const val PREFS_IS_PIP_MODE = "PREFS_IS_PIP_MODE"
private const val PREFS_PIP_PLAYER_TYPE = "PREFS_PIP_PLAYER_TYPE"
private const val PREFS_PIP_LATEST_POSITION = "PREFS_PIP_LATEST_POSITION"
private const val PREFS_IS_PIP_ACTIVITY_RUNNING = "PREFS_IS_PIP_ACTIVITY_RUNNING"

const val PREFS_LATEST_ACTION_TIME = "PREFS_LATEST_ACTION_TIME"

/**
 * The app's values in the PREFS_FILE SharedPreferences, under the keys above.
 */
class TordanorSharedPreferences(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Null when no session is stored.
     */
    fun getSessionId(): String? = prefs.getString(PREFS_USERDATA_SESSION_ID, null)?.takeIf { it.isNotBlank() }

    fun saveSessionId(sessionId: String) {
        prefs.edit().putString(PREFS_USERDATA_SESSION_ID, sessionId).apply()
    }

    fun clearSessionId() {
        prefs.edit().remove(PREFS_USERDATA_SESSION_ID).apply()
    }

    fun isFeaturedEnabled(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_FEATURED)

    fun isChatAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_CHAT)

    fun isMoviesAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_MOVIES)

    fun isTvshowAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_TVSHOW)

    fun isLibraryAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_LIBRARY)

    fun isCatchUpAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_CATCH_UP)

    fun isEPGAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_EPG)

    fun isTVAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_TV)

    fun isLiveEventsAvailability(): Boolean = isFeatureAvailable(PREFS_FEATURE_AVAILABLE_LIVE_EVENTS)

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

    fun getStoredAppTheme(): String =
        prefs.getString(PREFS_MAIN_FRAME_APP_THEME, null) ?: BuildConfig.MOBILE_DEF_LIGTH_THEME

    fun saveAppTheme(appTheme: AppTheme) {
        prefs.edit().putString(PREFS_MAIN_FRAME_APP_THEME, appTheme.name).apply()
    }

    fun getChatUserData(): ChatUserData = ChatUserData(
        prefs.getString(PREFS_USERDATA_CHAT_SUBSCRIBE_KEY, null).orEmpty(),
        prefs.getString(PREFS_USERDATA_CHAT_PUBLISH_KEY, null).orEmpty(),
    )

    fun getCurrentPackage(): String = prefs.getString(PREFS_USERDATA_PACKAGE_NAME, null).orEmpty()

    fun getPreviousPackage(): String = prefs.getString(PREFS_USERDATA_PREVIOUS_PACKAGE_NAME, null).orEmpty()

    fun getPinCode(): String = prefs.getString(PREFS_USERDATA_SUBSCRIBER_PIN, null).orEmpty()

    fun getStoredLanguage(): String =
        prefs.getString(PREFS_SETTINGS_DEFAULT_APP_LANGUAGE, null) ?: BuildConfig.DEFAULT_LANG

    fun saveAppLanguage(lang: String) {
        prefs.edit().putString(PREFS_SETTINGS_DEFAULT_APP_LANGUAGE, lang).apply()
    }

    fun clearAppLogoUrl() {
        prefs.edit().remove(PREFS_USERDATA_LOGO_URL).apply()
    }

    /**
     * Replaces the stored snapshot with stats; null clears it.
     */
    fun saveStatistic(stats: List<Stat>?) {
        prefs.edit().putString(PREFS_STATISTIC_SESSION_SNAPSHOT, gson.toJson(stats.orEmpty())).apply()
    }

    /**
     * Empty when nothing is stored or the stored text cannot be read.
     */
    fun getOldSessionStatisticData(): Collection<Stat> {
        val json = prefs.getString(PREFS_STATISTIC_SESSION_SNAPSHOT, null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<Stat>::class.java)?.toList().orEmpty()
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    fun clearOldSessionStatisticData() {
        prefs.edit().remove(PREFS_STATISTIC_SESSION_SNAPSHOT).apply()
    }

    fun getPipActivityIsRunning(): Boolean = prefs.getBoolean(PREFS_IS_PIP_ACTIVITY_RUNNING, false)

    fun setPipActivityIsRunning(isRunning: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_PIP_ACTIVITY_RUNNING, isRunning).apply()
    }

    fun getIsPipMode(): Boolean = prefs.getBoolean(PREFS_IS_PIP_MODE, false)

    fun setIsPipMode(isPip: Boolean) {
        prefs.edit().putBoolean(PREFS_IS_PIP_MODE, isPip).apply()
    }

    /**
     * 0 when the session has never been refreshed.
     */
    fun getLastSessionRefreshing(): Long = prefs.getLong(PREFS_LAST_SESSION_REFRESHING_TIME, 0L)

    fun setLastSessionRefreshingTime(lastRefreshingeTime: Long) {
        prefs.edit().putLong(PREFS_LAST_SESSION_REFRESHING_TIME, lastRefreshingeTime).apply()
    }

    /**
     * A flag the server never sent (KEY_FEATURE_AVAILABLE_NULL) counts as available; only an explicit
     * KEY_FEATURE_AVAILABLE_FALSE turns the feature off.
     */
    private fun isFeatureAvailable(key: String): Boolean =
        prefs.getInt(key, KEY_FEATURE_AVAILABLE_NULL) != KEY_FEATURE_AVAILABLE_FALSE

    private fun featureValue(isAvailable: Boolean?): Int = when (isAvailable) {
        true -> KEY_FEATURE_AVAILABLE_TRUE
        false -> KEY_FEATURE_AVAILABLE_FALSE
        null -> KEY_FEATURE_AVAILABLE_NULL
    }
}
