package com.tordanor.android.base_core.domain

import com.tordanor.android.base_core.domain.media.MediaStatisticsType

/**
 * What the player is asked to play: the URL the server gave and how to report and show it.
 */
class PlayerItem(
    val videoName: String,
    val dataSourceName: String,
    private val mediaUrl: MediaUrl?,
    val dataId: Long?,
    type: MediaStatisticsType,
    val isTimeShifted: Boolean,
    val isNeedAutoPlay: Boolean,
    val isFromStart: Boolean = false,
    val isLocked: Boolean = false,
) {
    val mediaStatisticsType: MediaStatisticsType = type

    fun getMediaUrl(): MediaUrl? = mediaUrl
}

/**
 * The server's answer to a URL request. errorCode is set when the content may not be played here.
 */
class MediaUrl(
    val id: Long?,
    private val playbackUrl: String?,
    private val drm: DrmList? = null,
    private val errorCode: InternalErrorResult? = null,
) {
    fun getPlaybackUrl(): String? = playbackUrl

    fun getDrm(): DrmList? = drm

    fun getErrorCode(): InternalErrorResult? = errorCode
}

/**
 * The licences of a stream, by DRM scheme name (WIDEVINE, PLAYREADY, MARLIN).
 */
class DrmList(val la: Map<String, DrmEntity>?)

class DrmEntity(
    val provider: String?,
    val licenseUrl: String,
    val iv: String,
    val contentId: String,
    val headers: Map<String, String>?,
    val drmPersistent: DrmPersistentLicense? = null,
)

/**
 * An offline licence kept on the device until expirationTime.
 */
class DrmPersistentLicense(val drmPsshKid: String, val keyId: ByteArray?, val expirationTime: Long)
