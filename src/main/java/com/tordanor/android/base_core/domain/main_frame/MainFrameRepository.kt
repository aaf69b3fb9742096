/*
 * Declares the data and settings access the main frame needs. This covers per-feature enable
 * flags, theme and language, continuing and refreshing the session with its timing, saving and
 * sending statistics, server host, URL and package lookups, the PIN code, and which navigation
 * items are disabled. Suspend methods return DataResult for remote work. The rest are plain
 * synchronous getters and setters.
 */
package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.ChatUserData
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.announcement.AnnouncementList
import com.tordanor.android.base_core.domain.media.Stat

import java.net.URL

interface MainFrameRepository {

    fun isFeaturedEnabled(): Boolean

    fun isChatEnable(): Boolean
    fun isMoviesEnable(): Boolean
    fun isTvshowEnable(): Boolean
    fun isLibraryEnable(): Boolean
    fun isCatchupEnable(): Boolean
    fun isEpgEnable(): Boolean
    fun isTvEnable(): Boolean

    fun changeTheme(appTheme: AppTheme)

    fun getChatUserData(): ChatUserData

    suspend fun getAnnouncements(): DataResult<AnnouncementList>

    suspend fun continueSession(): DataResult<Unit>

    fun getPreviousPackageName(): String
    fun clearOldSessionStatisticData()
    fun getOldSessionStatisticData(): Collection<Stat>

    fun setPipActivityIsRunning(isRunning: Boolean)
    fun setOutsidePipMode(isPip: Boolean)
    /**
     * Stores a millisecond timestamp, which getLastSessionRefreshing and
     * getRefreshSessionPeriodMin below pair with.
     */
    fun setLastSessionRefreshingTime(currentTimeMillis: Long)

    fun getLastSessionRefreshing(): Long
    fun getRefreshSessionPeriodMin(): Long
    suspend fun refreshSession(): DataResult<Unit>

    suspend fun sendStatistic(collection: Collection<Stat>, headerRequestId: String): DataResult<Unit>
    fun saveStatistic(stats: List<Stat>?)

    fun saveAppLanguage(language: String)
    fun clearAppLogoUrl()

    fun getCurrentServerHost(): String
    fun getCurrentPackage(): String
    fun getCurrentServerURL(): URL

    fun recreateApiMechanism()

    fun getPinCode(): String

    /**
     * showAppsSection has a default but isMobile does not, so a caller that relies on the default
     * must pass isMobile as a named argument.
     */
    fun getDisabledFeatures(showAppsSection: Boolean = false, isMobile: Boolean): List<NavigationBarItems>

    fun getAllNavigationBarItems(): List<NavigationBarItems>

    fun loginOutSide()
}
