package com.tordanor.media_core

import com.tordanor.android.base_core.domain.DrmList
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.analytics.PlayerAnalyticsInfo
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track

/**
 * A command to the player, with what it needs: the URL and its item for a start, the position for a seek
 * (-1: none), the track for a track selection.
 */
class MediaAction(
    val playerAction: PlayerCommand,
    val url: String? = null,
    val mediaId: Int = 0,
    val mediaStatisticsType: MediaStatisticsType? = null,
    val drm: DrmList? = null,
    val playerItem: PlayerItem? = null,
    val analyticsInfo: PlayerAnalyticsInfo? = null,
    val seekToPosition: Int = -1,
    val playWhenReady: Boolean = true,
    val trackAudio: Track? = null,
    val trackSubtitles: Track? = null,
) {
    enum class PlayerCommand {
        START_NEW_URL,
        CONTINUE_OLD_URL,
        PAUSE,
        SEEK_TO_POSITION,
        STOP,
        START_RESTARTER,
        HIDE_DEBUG_VIEW,
        SHOW_DEBUG_VIEW,
        MUTE,
        UNMUTE,
        SELECT_AUDIO_TRACK,
        SELECT_SUBTITLES_TRACK,
    }
}
