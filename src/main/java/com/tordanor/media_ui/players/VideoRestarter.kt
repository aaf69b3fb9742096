package com.tordanor.media_ui.players

import android.os.Handler
import android.os.Looper
import com.tordanor.media_core.MediaAction

/**
 * Plays an action's URL again a few seconds later, as after a stream broke off; a newer command to the
 * player cancels the restart still waiting.
 */
class VideoRestarter {
    private val handler = Handler(Looper.getMainLooper())

    @set:JvmName("assignTordanorVideo")
    var tordanorVideo: TordanorVideo? = null

    fun setTordanorVideo(tordanorVideo: TordanorVideo?) {
        this.tordanorVideo = tordanorVideo
    }

    fun restartVideo(mediaAction: MediaAction) {
        removeCallBacks()
        handler.postDelayed({
            tordanorVideo?.playUrl(
                url = mediaAction.url,
                mediaId = mediaAction.mediaId,
                mediaStatisticsType = mediaAction.mediaStatisticsType,
                drm = mediaAction.drm,
                item = mediaAction.playerItem,
                analyticsInfo = mediaAction.analyticsInfo
            )
        }, RESTART_DELAY_MS)
    }

    fun removeCallBacks() {
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val RESTART_DELAY_MS = 5000L
    }
}
