/*
 * Lists the reads and writes the app makes against its stored preferences. These cover first
 * launch, profile and login data, settings, theme and language, playback positions and per-media
 * track choices, timestamps, and many feature-availability flags. Most get methods have a matching
 * save, set or clear method. Four members have default bodies that implementations may skip: two
 * getters return false, and setIsPipMode and setPlayerType do nothing. Because of that, an
 * implementation that leaves the defaults in place will report false for PiP mode no matter what
 * was set.
 */
package com.tordanor.android.repository.gateways.db

import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.ChatUserData
import com.tordanor.android.base_core.domain.SettingsDataDTO
import com.tordanor.android.base_core.domain.login.FeaturesDataDto
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.base_core.domain.login.entity.LoginSendToRepositoryDTO
import com.tordanor.android.base_core.domain.media.Stat
import com.tordanor.android.login_core.entity.LoginNetResult

interface SharedPreferencesGet {

    /**
     * Paired with discardFirstAppLaunch, which takes no argument.
     */
    fun isFirstAppLaunch(): Boolean

    fun isDefaultThemeChecked(): Boolean

    fun getDefaultProfileId(): String

    fun getDefaultProfileName(): String

    fun getStoredLoginSystemData(): LoginGetFromSystemDTO

    fun getStoredLoginData(): LoginSendToRepositoryDTO

    fun getStoredSettingsData(): SettingsDataDTO

    fun getStoredAppTheme(): String

    fun getStoredLanguage(): String

    fun getDefaultAudioLang(): String

    /**
     * Paired with setDefaultAudioLangOverrided, which takes no value, and separate from
     * setDefaultAudioLang.
     */
    fun isDefaultAudioLangOverrided(): Boolean

    fun getDefaultSubsTrack(): String

    fun getAutoScrollIn(): Int

    fun getTimeFormat(): Int

    fun getPid(): String

    fun getPinCode(): String

    fun getCurrentPackage(): String

    fun getTvContentLastUpdateTime(): Long

    fun getLatestPosition(): Long

    fun getLatestTVChannelId(): Int

    /**
     * Values are stored per mediaId and returned as a String, not an Int.
     */
    fun getLastSelectedAudioIndex(mediaId: String): String

    fun getLastSelectedSubIndex(mediaId: String): String

    fun getUserDataPid(): String

    fun getChatUserData(): ChatUserData

    fun isGuestMode(): Boolean

    fun getIsGuestModeEnabled(): Boolean

    fun getAppPackageLogoUrl(): String

    fun isEPGAvailability(): Boolean

    fun isChatAvailability(): Boolean

    fun isLiveEventsAvailability(): Boolean

    fun isLiveEventsRecordsAvailability(): Boolean

    fun isCatchUpAvailability(): Boolean

    fun isLibraryAvailability(): Boolean

    fun isTVAvailability(): Boolean

    fun isMoviesAvailability(): Boolean

    fun isTvshowAvailability(): Boolean

    fun getIsLoginByPhoneEnabled(): Boolean

    fun getIsLoginByQREnabled(): Boolean

    fun getIsRegisterAllowed(): Boolean

    fun getIsResetPasswordAllowed(): Boolean

    fun getIsFacebookLoginAllowed(): Boolean

    fun getFacebookAppId(): String

    fun getFacebookClientToken(): String

    fun getCountryIso(): String

    fun getPreviousPackage(): String

    fun isMovieFeaturesAvailability(): Boolean

    fun isTvFeaturesAvailability(): Boolean

    fun isTvShowFeaturesAvailability(): Boolean

    fun getLastSessionRefreshing(): Long

    fun getLastClearDrmTime(): Long

    fun isInAppCredentialChangeAvailable(): Boolean

    fun isFeaturedEnabled(): Boolean

    fun getLastSavedLicense(): String

    /**
     * Read together with clearOldSessionStatisticData; saveStatistic takes a List, while this
     * returns a Collection.
     */
    fun getOldSessionStatisticData(): Collection<Stat>

    fun getLastDbMoviesUpdateTime(): Long

    fun getLastDbTvshowUpdateTime(): Long

    fun getScreenSaverTime(): Long

    fun isEnabledBarcodeSizeCheck(): Boolean

    fun getBarcodePreviewSize(): String

    fun getBarcodePictureSize(): String

    fun isToaAvailable(): Boolean

    /**
     * Despite the name, the default body writes nothing and always returns false.
     */
    fun isDeviceDefaultPlayerUsedAndSetFirstValueIfNeeded(): Boolean {
        return false
    }

    fun getPlayingInBgModeOption(): Boolean

    fun getPlayerMuteOption(): Boolean

    /**
     * Nullable, unlike the other stored numeric getters declared here.
     */
    fun getStartChannelId(): Int?

    fun getIsPipMode(): Boolean {
        // The default returns false even after setIsPipMode, because that setter's default body
        // ignores its argument.
        return false
    }

    fun getPlayerType(): String
    fun saveAppLanguage(lang: String)
    /**
     * Takes the whole LoginNetResult, so implementations pick the availability flags out of the
     * login response themselves.
     */
    fun saveFeaturesAvailability(data: LoginNetResult)
    fun savePackageID(packageId: String)
    fun savePid(pid: String)
    fun saveProfileID(id: Int?)
    fun saveDefaultProfileId(defaultProfileId: String)
    fun saveDefaultProfileName(defaultProfileName: String)
    fun savePlayerMuteOption(mute: Boolean)
    fun savePlayingInBgModeOption(playingInBgMode: Boolean)
    fun saveAutoScrollIn(autoScrollIn: Int)
    fun setDefaultAudioLangOverrided()
    fun getCatchupDaysCount(): Int
    fun saveAppTheme(appTheme: AppTheme)
    fun saveTvContentLastUpdateTime(lastUpdateTime: Long)
    fun saveLatestPosition(position: Long)
    fun saveLatestTVChannel(id: Int)
    /**
     * The default body is empty, so only implementations that override it store the value.
     */
    fun setIsPipMode(isPip: Boolean) {
    }

    fun saveLastSelectedAudioIndex(mediaId: String, index: String)
    fun saveLastSelectedSubIndex(mediaId: String, index: String)
    fun clearPid()
    fun setLastSessionRefreshingTime(lastRefreshingTime: Long)
    fun clearLoginData()
    fun saveDefaultThemeChecked(isChecked: Boolean)

    fun saveLastDbMoviesUpdateTime(lastUpdateTime: Long)

    fun saveLastDbTvshowUpdateTime(lastUpdateTime: Long)

    fun saveLastClearDrmTime(time: Long)

    fun getAnalyticsServiceUrl(): String

    fun setSocialData(data: SocialLoginDto)

    /**
     * The parameter name is kept as it stands; it is stored as a String and read back by
     * getLastSavedLicense.
     */
    fun saveLastLicense(licenseByte64: String)

    fun saveStatistic(stats: List<Stat>)

    fun discardFirstAppLaunch()

    fun setupFeaturesDataAllowed(featuresData: FeaturesDataDto)

    fun clearOldSessionStatisticData()

    fun clearMaintenanceTime()

    fun clearAppLogoUrl()

    fun setTimeFormat(timeFormat: Int)

    fun saveAutoScrollEnabled(autoScrollEnabled: Boolean)

    fun saveIsLoginByQREnabled(enabled: Boolean)

    fun setGuestModeEnable(isGuestEnable: Boolean)

    fun saveDiagnosticShowPlayerDebugViews(showPlayerDebugViews: Boolean)

    fun saveCameraPreviewSize(previewSize: String)

    fun saveCameraPictureSize(pictureSize: String)

    /**
     * The default is a no-op, so getPlayerType returns only what the implementation stores by
     * other means.
     */
    fun setPlayerType(playerType: String) {}

    fun getBarcodeMinimumWidth(): Int

    fun getDiagnosticShowPlayerDebugViews(): Boolean

    /**
     * Takes a Boolean, and is the setter counterpart of
     * isDeviceDefaultPlayerUsedAndSetFirstValueIfNeeded.
     */
    fun changeDevicePrefPlayerOption(defPlayer: Boolean)

    fun getPackageID(): String

    fun getPipActivityIsRunning(): Boolean

    fun setPipActivityIsRunning(isRunning: Boolean)

    /**
     * Three module-page flags are saved in one call; they are read back individually through the
     * is...FeaturesAvailability getters.
     */
    fun saveFeaturesOnModuleAvailables(
        isTvFeaturesModulePageEnabled: Boolean,
        isTvShowFeaturesModulePageEnabled: Boolean,
        isMovieFeaturesModulePageEnabled: Boolean,
    )

    fun setDefaultAudioLang(audioLang: String)

    fun setDefaultSubsTrack(subsLang: String)
}
