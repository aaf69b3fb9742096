package com.tordanor.android.base_core.domain.media

/**
 * One viewing of a media item, from start to stop (milliseconds), as reported to the server.
 */
data class Stat(
    var mediaId: Long = 0,
    var mediaType: MediaStatisticsType? = null,
    var urlPlatformType: String? = null,
    var watching: Boolean = false,
    var start: Long = 0,
    var stop: Long = 0,
)
