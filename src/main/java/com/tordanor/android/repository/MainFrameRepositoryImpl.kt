/*
 * Serves the main frame's repository calls. Most of them pass straight through to the shared
 * preferences store, and the rest go to the API client. Feature flags, theme, cached statistics,
 * picture-in-picture state, language, package and PIN are read or written synchronously through
 * prefs. Announcements, session continue and refresh, and statistics upload are suspend calls that
 * return a DataResult. A successful session refresh with a non-blank id writes that id into prefs.
 * getDisabledFeatures reads the same flag getters through isFeatureOn, so the navigation bar
 * follows whatever prefs hold at the moment of the call.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.ChatUserData
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.announcement.AnnouncementList
import com.tordanor.android.base_core.domain.main_frame.MainFrameRepository
import com.tordanor.android.base_core.domain.main_frame.NavigationBarItems
import com.tordanor.android.base_core.domain.media.Stat
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import java.net.URL
import javax.inject.Inject

/**
 * The session, announcement and statistics calls go to the server; everything else is read from and
 * written to the app's SharedPreferences.
 */
class MainFrameRepositoryImpl @Inject constructor(
    private val prefs: TordanorSharedPreferences,
    private val apiClient: ApiClient,
) : MainFrameRepository {

    override fun isFeaturedEnabled(): Boolean = prefs.isFeaturedEnabled()

    override fun isChatEnable(): Boolean = prefs.isChatAvailability()

    override fun isMoviesEnable(): Boolean = prefs.isMoviesAvailability()

    override fun isTvshowEnable(): Boolean = prefs.isTvshowAvailability()

    override fun isLibraryEnable(): Boolean = prefs.isLibraryAvailability()

    override fun isCatchupEnable(): Boolean = prefs.isCatchUpAvailability()

    override fun isEpgEnable(): Boolean = prefs.isEPGAvailability()

    override fun isTvEnable(): Boolean = prefs.isTVAvailability()

    override fun changeTheme(appTheme: AppTheme) = prefs.saveAppTheme(appTheme)

    override fun getChatUserData(): ChatUserData = prefs.getChatUserData()

    override suspend fun getAnnouncements(): DataResult<AnnouncementList> =
        apiClient.get("/api/announcements", AnnouncementList::class.java)

    /**
     * The reply is parsed as SessionResponse and then dropped by mapData { }, so callers see only
     * the status; unlike refreshSession, no session id is stored here.
     */
    override suspend fun continueSession(): DataResult<Unit> =
        apiClient.post("/api/session/continue", null, SessionResponse::class.java).mapData { }

    /**
     * The server replaces the session id; the new one is stored. The caller records the time of the refresh.
     */
    override suspend fun refreshSession(): DataResult<Unit> {
        // The POST carries no body; the new id, if any, comes back in the parsed SessionResponse.
        val result = apiClient.post("/api/session/refresh", null, SessionResponse::class.java)
        // data may be null even on a successful status, so the id is read with a safe call.
        val sessionId = result.data?.sessionId
        // Both checks must pass before anything is written: a failed call, a missing id or a blank
        // id leaves the stored session id as it was.
        if (result.requestStatus == RequestStatus.SUCCESS && !sessionId.isNullOrBlank()) {
            prefs.saveSessionId(sessionId)
        }
        // The call's status is passed on whether or not an id was saved; only the data is replaced
        // by Unit.
        return result.mapData { }
    }

    /**
     * The stats are the JSON body and headerRequestId travels as the X-Request-Id header; the
     * server's received count is parsed and then discarded.
     */
    override suspend fun sendStatistic(collection: Collection<Stat>, headerRequestId: String): DataResult<Unit> =
        apiClient.post(
            "/api/statistics",
            collection,
            StatisticResponse::class.java,
            mapOf(REQUEST_ID_HEADER to headerRequestId),
        ).mapData { }

    override fun getPreviousPackageName(): String = prefs.getPreviousPackage()

    override fun clearOldSessionStatisticData() = prefs.clearOldSessionStatisticData()

    override fun getOldSessionStatisticData(): Collection<Stat> = prefs.getOldSessionStatisticData()

    /**
     * A null list is saved as an empty list, so prefs is never handed null.
     */
    override fun saveStatistic(stats: List<Stat>?) = prefs.saveStatistic(stats.orEmpty())

    override fun setPipActivityIsRunning(isRunning: Boolean) = prefs.setPipActivityIsRunning(isRunning)

    override fun setOutsidePipMode(isPip: Boolean) = prefs.setIsPipMode(isPip)

    /**
     * Pairs with getLastSessionRefreshing, which reads back the value written here.
     */
    override fun setLastSessionRefreshingTime(currentTimeMillis: Long) =
        prefs.setLastSessionRefreshingTime(currentTimeMillis)

    override fun getLastSessionRefreshing(): Long = prefs.getLastSessionRefreshing()

    /**
     * A constant from the companion object (60), not a stored preference.
     */
    override fun getRefreshSessionPeriodMin(): Long = REFRESH_SESSION_PERIOD_MIN

    override fun saveAppLanguage(language: String) = prefs.saveAppLanguage(language)

    override fun clearAppLogoUrl() = prefs.clearAppLogoUrl()

    /**
     * Taken from the client's baseUrl at each call rather than cached here, as is
     * getCurrentServerURL.
     */
    override fun getCurrentServerHost(): String = apiClient.baseUrl.host

    override fun getCurrentPackage(): String = prefs.getCurrentPackage()

    override fun getCurrentServerURL(): URL = apiClient.baseUrl

    override fun recreateApiMechanism() = apiClient.recreate()

    override fun getPinCode(): String = prefs.getPinCode()

    /**
     * The entries whose feature is off, APPS unless showAppsSection, and on phones the entries the
     * phone app has no screen for.
     */
    override fun getDisabledFeatures(showAppsSection: Boolean, isMobile: Boolean): List<NavigationBarItems> =
        NavigationBarItems.entries.filter { item ->
            !isFeatureOn(item) ||
                (item == NavigationBarItems.APPS && !showAppsSection) ||
                (isMobile && item in NO_PHONE_SCREEN)
        }

    /**
     * toList gives a new list on each call, and it holds every entry, the disabled ones included.
     */
    override fun getAllNavigationBarItems(): List<NavigationBarItems> = NavigationBarItems.entries.toList()

    /** The session and the stored login data go, so the next login begins as on a new device. */
    override fun loginOutSide() {
        prefs.clearSessionId()
        prefs.clearLoginData()
    }

    /**
     * HOME, APPS and SETTINGS have no feature flag; VOD is on while movies or TV shows are.
     */
    private fun isFeatureOn(item: NavigationBarItems): Boolean = when (item) {
        NavigationBarItems.TV -> isTvEnable()
        NavigationBarItems.EPG -> isEpgEnable()
        NavigationBarItems.CATCH_UP -> isCatchupEnable()
        // For example, with movies off and TV shows on, this gives true, so VOD stays in the bar
        // while MOVIES is filtered out by getDisabledFeatures.
        NavigationBarItems.VOD -> isMoviesEnable() || isTvshowEnable()
        NavigationBarItems.MOVIES -> isMoviesEnable()
        NavigationBarItems.TV_SHOWS -> isTvshowEnable()
        // Live events have no getter of their own in this class, so the flag is read from prefs
        // directly.
        NavigationBarItems.LIVE_EVENTS -> prefs.isLiveEventsAvailability()
        NavigationBarItems.MY_LIST -> isLibraryEnable()
        // These always count as on, so getDisabledFeatures can drop them only by its APPS or phone
        // rules. Because this when is an expression with no else, a new NavigationBarItems entry
        // will not compile until it gets a branch here.
        NavigationBarItems.HOME,
        NavigationBarItems.APPS,
        NavigationBarItems.SETTINGS -> true
    }

    /**
     * Gson shape of the session replies; only sessionId is read, and only by refreshSession.
     */
    private class SessionResponse(
        @SerializedName("sessionId") val sessionId: String? = null,
        @SerializedName("expiresAt") val expiresAt: Long? = null,
    )

    /**
     * Parsed from the statistics reply and then discarded by sendStatistic.
     */
    private class StatisticResponse(
        @SerializedName("received") val received: Int = 0,
    )

    companion object {
        /**
         * Minutes, handed out by getRefreshSessionPeriodMin.
         */
        const val REFRESH_SESSION_PERIOD_MIN = 60L
        /**
         * Header that carries headerRequestId in sendStatistic.
         */
        private const val REQUEST_ID_HEADER = "X-Request-Id"

        /**
         * The entries whose section has no route in the phone app (getNavigationRoute gives 0).
         */
        private val NO_PHONE_SCREEN = setOf(NavigationBarItems.APPS)
    }
}
