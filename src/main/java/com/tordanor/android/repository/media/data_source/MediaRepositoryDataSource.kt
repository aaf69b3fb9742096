/*
 * Declares the device storage that the player's repository uses. Offline DRM licences are looked
 * up and deleted by drmPsshKid, and the time of the last clearing is kept beside them.
 */
package com.tordanor.android.repository.media.data_source

import com.tordanor.android.base_core.domain.DrmPersistentLicense

/**
 * The player's data kept on the device: the offline DRM licences and when they were last cleared, and the
 * player's options.
 */
interface MediaRepositoryDataSource {
    fun insertDrmPersistentLicense(drmPersistentLicense: DrmPersistentLicense)
    fun getDrmPersistentLicense(drmPsshKid: String): DrmPersistentLicense?
    fun clearOldDrmLicensesKeyId(time: Long)
    fun deleteDrmLicensesKeyId(drmPsshKid: String)
    fun getDrmPersistentLicensesList(): List<DrmPersistentLicense>
    fun clearAll()
    fun getLastDrmClearTime(): Long
    fun saveLatDrmLicenseClearTime(time: Long)

    fun isDefaultPlayerUsed(): Boolean
    fun getMutedOption(): Boolean
    fun saveMutedOption(mute: Boolean)
    /**
     * The chosen audio and subtitle tracks are kept per mediaId, and both the index and the key
     * are strings.
     */
    fun getLastSelectedAudioIndex(mediaId: String): String?
    fun getLastSelectedSubIndex(mediaId: String): String?
    fun saveLastSelectedAudioIndex(mediaId: String, index: String)
    fun saveLastSelectedSubIndex(mediaId: String, index: String)
    fun getDefaultSubsTrack(): String?
    fun getDefaultAudioLang(): String?
    fun getLastSavedLicense(): String?
    fun saveLastLicense(licenseByte64: String)
    fun getDiagnosticShowPlayerDebugViews(): Boolean
    fun saveDiagnosticShowPlayerDebugViews(showPlayerDebugViews: Boolean)
    fun setIsPipMode(isPip: Boolean)
    fun setPlayerType(playerType: String)
    fun saveLatestPosition(position: Long)
}
