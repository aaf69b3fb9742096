package com.tordanor.android.repository.media.data_source

/**
 * The player's data kept on the device: here, the offline DRM licences and when they were last cleared.
 */
interface MediaRepositoryDataSource {
    fun clearOldDrmLicensesKeyId(time: Long)
    fun getLastDrmClearTime(): Long
    fun saveLatDrmLicenseClearTime(time: Long)
}
