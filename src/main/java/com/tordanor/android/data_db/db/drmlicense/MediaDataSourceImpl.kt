/*
 * Adapts a DAO of stored DRM persistent licenses and a SharedPreferencesGet store to the
 * MediaRepositoryDataSource interface. License calls convert between the domain
 * DrmPersistentLicense and the DrmPersistentLicenseDb row with two private mappers, and log each
 * step under the "DRM" tag. Insert and delete then re-read the whole table, but only to log how
 * many rows remain. Every other method passes its arguments straight to shared preferences, so
 * player options, track choices, the last license string and the last DRM clear time are kept
 * there rather than in the database.
 */
package com.tordanor.android.data_db.db.drmlicense

import com.tordanor.android.base_core.domain.DrmPersistentLicense
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.data_db.db.drmlicense.entity.DrmPersistentLicenseDb
import com.tordanor.android.repository.gateways.db.SharedPreferencesGet
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource

import javax.inject.Inject

/**
 * Both stores are injected through the constructor and held for the object's lifetime; the class
 * keeps no state of its own beyond them.
 */
class MediaDataSourceImpl @Inject constructor(
        private val dao: DrmPersistentLicenseDao,
        private val sharedPreferences: SharedPreferencesGet
) : MediaRepositoryDataSource {

    override fun insertDrmPersistentLicense(drmPersistentLicense: DrmPersistentLicense) {
        val db = mapDrmLicenseToDb(drmPersistentLicense)
        SPlog.d("DRM", " insertDrmPersistentLicense ${db.drmPsshKid} ${db.keyId} ${db.expirationTime} ")
        dao.insertLicense(db)

        // The list is read here only so its size can be logged after the write; the result is not
        // returned or kept.
        val list = getDrmPersistentLicensesList()
        SPlog.d("DRM", " getDrmPersistentLicensesList ${list.size}")
    }

    override fun getDrmPersistentLicense(drmPsshKid: String): DrmPersistentLicense? {
        // The DAO may return null for an unknown drmPsshKid, which is why the log below and the
        // mapper both use safe calls.
        val db = dao.getLicense(drmPsshKid)

        SPlog.d(
                "DRM",
                " getDrmPersistentLicense DB mediaId $drmPsshKid ${db?.drmPsshKid} ${db?.keyId} ${db?.expirationTime} "
        )

        // A null row maps to null, so callers get null rather than an exception when no license
        // matches.
        val drm = mapDbToDrmLicense(db)
        SPlog.d("DRM", " getDrmPersistentLicense ${drm?.drmPsshKid} ${drm?.keyId} ${drm?.expirationTime} ")
        return drm
    }

    override fun clearOldDrmLicensesKeyId(time: Long) {
        SPlog.d("DRM", " removeOldDrmPersistentLicenses $time ")
        // The DAO receives time / 1000 with integer division, so a caller's 90_500 reaches it as
        // 90 and the remainder is dropped.
        dao.clearOldDrmLicensesKeyId(time / 1000)
    }

    override fun deleteDrmLicensesKeyId(drmPsshKid: String) {
        SPlog.d("DRM", " deleteDrmLicensesKeyId $drmPsshKid ")
        dao.deleteDrmLicensesKeyId(drmPsshKid)
        // As in insertDrmPersistentLicense, the list is read again only to log how many rows
        // remain.
        val list = getDrmPersistentLicensesList()
        SPlog.d("DRM", " getDrmPersistentLicensesList ${list.size}")
    }

    override fun getDrmPersistentLicensesList(): List<DrmPersistentLicense> {
        // mapDbToDrmLicense returns null only for a null row, and requireNoNulls throws
        // IllegalArgumentException if any element is still null, so the result holds only real
        // licenses.
        return dao.getLicensesList().map {
            mapDbToDrmLicense(it)
        }.requireNoNulls()
    }

    override fun clearAll() {
        dao.clearAll()
    }

    /**
     * Copies drmPsshKid, keyId and expirationTime in that positional order; a null argument gives
     * null.
     */
    private fun mapDbToDrmLicense(drmPersistentLicenseDb: DrmPersistentLicenseDb?): DrmPersistentLicense? {
        return drmPersistentLicenseDb?.let {
            DrmPersistentLicense(it.drmPsshKid, it.keyId, it.expirationTime)
        }
    }

    /**
     * The reverse of mapDbToDrmLicense with the same three fields in the same order, so a license
     * survives a round trip unchanged.
     */
    private fun mapDrmLicenseToDb(drmPersistentLicense: DrmPersistentLicense): DrmPersistentLicenseDb {
        return DrmPersistentLicenseDb(drmPersistentLicense.drmPsshKid, drmPersistentLicense.keyId, drmPersistentLicense.expirationTime)
    }

    /**
     * This read can also write: the first call stores the build's default player choice in shared
     * preferences.
     */
    override fun isDefaultPlayerUsed() = sharedPreferences.isDeviceDefaultPlayerUsedAndSetFirstValueIfNeeded()

    override fun getMutedOption() = sharedPreferences.getPlayerMuteOption()

    override fun saveMutedOption(mute: Boolean) {
        sharedPreferences.savePlayerMuteOption(mute)
    }

    override fun getLastSelectedAudioIndex(mediaId: String) = sharedPreferences.getLastSelectedAudioIndex(mediaId)

    override fun getLastSelectedSubIndex(mediaId: String) = sharedPreferences.getLastSelectedSubIndex(mediaId)

    override fun saveLastSelectedAudioIndex(mediaId: String, index: String) {
        sharedPreferences.saveLastSelectedAudioIndex(mediaId, index)
    }

    override fun saveLastSelectedSubIndex(mediaId: String, index: String) {
        sharedPreferences.saveLastSelectedSubIndex(mediaId, index)
    }

    override fun getDefaultSubsTrack(): String? = sharedPreferences.getDefaultSubsTrack()

    override fun getDefaultAudioLang(): String? = sharedPreferences.getDefaultAudioLang()

    override fun getLastSavedLicense(): String? = sharedPreferences.getLastSavedLicense()

    override fun saveLastLicense(licenseByte64: String) {
        sharedPreferences.saveLastLicense(licenseByte64)
    }

    /**
     * Pairs with saveLatDrmLicenseClearTime below; both use the same preferences key.
     */
    override fun getLastDrmClearTime(): Long = sharedPreferences.getLastClearDrmTime()

    override fun saveLatDrmLicenseClearTime(time: Long) {
        sharedPreferences.saveLastClearDrmTime(time)
    }

    override fun getDiagnosticShowPlayerDebugViews() = sharedPreferences.getDiagnosticShowPlayerDebugViews()

    override fun saveDiagnosticShowPlayerDebugViews(showPlayerDebugViews: Boolean) {
        sharedPreferences.saveDiagnosticShowPlayerDebugViews(showPlayerDebugViews)
    }

    override fun setIsPipMode(isPip: Boolean) {
        sharedPreferences.setIsPipMode(isPip)
    }

    override fun setPlayerType(playerType: String) {
        sharedPreferences.setPlayerType(playerType)
    }

    override fun saveLatestPosition(position: Long) {
        sharedPreferences.saveLatestPosition(position)
    }
}
