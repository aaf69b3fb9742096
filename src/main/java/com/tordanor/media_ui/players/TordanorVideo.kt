/*
 * Builds the media screens' player view from a PlayerView filling the frame, with a debug text and
 * a centred fingerprint text over it, and drives the Exo2Player that setupPlayer attaches to them.
 * Playback calls are forwarded to that player and do nothing while there is none, except playUrl,
 * which creates a player first. The player's state reports go through stateListener, which counts
 * each change of state once for the statistics and then forwards every report to mediaListener.
 * playUrl resets lastState, so the first state of a new stream is always counted.
 */
package com.tordanor.media_ui.players

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmList
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.analytics.PlayerAnalyticsInfo
import com.tordanor.android.base_core.domain.finger_print.FingerPrint
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.qa.QADebugMediaEventListener
import com.tordanor.android.base_ui.FingerPrintCommonEngine
import com.tordanor.media_core.DrmScheme
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.players.exo.Exo2Player

/**
 * The player view of the media screens: an Exo2Player shown in a PlayerView, with its debug text over it.
 * It passes the player's states on to the media listener and reports the viewing to the statistics.
 */
class TordanorVideo(context: Context) : FrameLayout(context) {
    /** The screens' control drawers give the controls. */
    private val playerView = PlayerView(context).apply { useController = false }
    /**
     * Handed to the player in setupPlayer; stays hidden until showDebugView(true).
     */
    private val debugView = AppCompatTextView(context).apply {
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }
    /**
     * Stays hidden until showFingerPrint gets a fingerprint marked visible.
     */
    private val fingerPrintView = AppCompatTextView(context).apply {
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }
    private var exo2Player: Exo2Player? = null
    /**
     * The last state passed to the statistics; null means none yet, so the next state counts even
     * if it repeats the previous stream's last one.
     */
    private var lastState: MediaModel.PlayerState? = null
    private var defAudioLang: String? = null
    private var defTextLang: String? = null

    /**
     * Set by playUrl and cleared by stopVideo and releasePlayer; mediaId is not cleared by either.
     */
    var url: String? = null
        private set
    var mediaId: Int? = null
        private set
    var isDefaultPlayerUsed: Boolean = false
        private set

    /**
     * The JVM setter gets another name because the property setter would have the same signature
     * as setMediaListener below.
     */
    @set:JvmName("assignMediaListener")
    var mediaListener: MediaListener? = null
        set(value) {
            field = value
            // Calls refreshPlayerState only on an existing player; before setupPlayer or playUrl
            // there is none and nothing happens.
            exo2Player?.refreshPlayerState()
        }

    /**
     * Where the player finds the offline licences it has stored.
     */
    var drmKeySetIdStorage: DrmKeySetIdStorage? = null
        set(value) {
            field = value
            // A null storage is not passed on; setupPlayer hands the stored one to each player it
            // attaches.
            value?.let { exo2Player?.setDrmKeySetIdStorage(it) }
        }

    /**
     * Keeps the fingerprint shown; the one it holds is shown at once.
     */
    var fingerDataStorage: FingerPrintCommonEngine? = null
        set(value) {
            field = value
            // showFingerPrint also writes the fingerprint back into this same storage.
            value?.fingerPrint?.let { showFingerPrint(it) }
        }

    val currentPosition: Int?
        get() = exo2Player?.getCurrentPosition()
    val duration: Int?
        get() = exo2Player?.getDuration()
    /**
     * False both when there is no player and when it is in any state other than ready, such as
     * buffering or ended.
     */
    val isReady: Boolean
        get() = exo2Player?.getPlayer()?.playbackState == Player.STATE_READY

    private val stateListener = object : MediaListener {
        override fun refreshMediaModel(
            playerState: MediaModel.PlayerState,
            errorMessage: String?,
            tracksMap: HashMap<TrackType, List<Track>>?,
            drmResult: DrmResult?
        ) {
            // Only a change of state reaches the statistics: reports of PLAYING, PLAYING, STOPPED
            // give one onMediaStart and then one onMediaPause.
            if (playerState != lastState) {
                lastState = playerState
                val statistics = StatisticEngine.statGatherImpl
                when (playerState) {
                    MediaModel.PlayerState.PLAYING -> statistics.onMediaStart()
                    MediaModel.PlayerState.STOPPED -> statistics.onMediaPause()
                    MediaModel.PlayerState.ENDED -> statistics.onEnded()
                    // Idle and both error states count as a stop; PREPEARING updates lastState but
                    // reports nothing.
                    MediaModel.PlayerState.IDLE, MediaModel.PlayerState.ERROR, MediaModel.PlayerState.DRM_ERROR -> statistics.onMediaStop()
                    else -> {}
                }
            }
            // Forwarded on every report, repeated states included, so the screens still get new
            // track lists and DRM results.
            mediaListener?.refreshMediaModel(playerState, errorMessage, tracksMap, drmResult)
        }
    }

    init {
        // Views added later draw above earlier ones, so both texts lie over the video.
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(debugView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(fingerPrintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Shows outsideExoInstance (a service's player), else the player this view made before, else a new one.
     */
    fun setupPlayer(
        outsideExoInstance: Exo2Player?,
        isUseDefault: Boolean,
        drmInfoSetForUsage: Set<DrmScheme>?,
        defAudioLang: String?,
        defTextLang: String?,
        npawEnable: Boolean
    ) {
        isDefaultPlayerUsed = isUseDefault
        this.defAudioLang = defAudioLang
        this.defTextLang = defTextLang
        // A player given from outside takes precedence over the one this view already has, and a
        // new one, with debug views on, is made only when neither exists.
        val player = outsideExoInstance ?: exo2Player ?: Exo2Player(context, showDebugViews = true, isNpawEnable = npawEnable)
        exo2Player = player
        drmInfoSetForUsage?.let { player.useDrmSchemes(it) }
        player.setExoPlayerDefaultParams(defAudioLang, defTextLang)
        player.setExoPlayerView(playerView, debugView)
        drmKeySetIdStorage?.let { player.setDrmKeySetIdStorage(it) }
        // From here the player's reports reach the statistics and mediaListener through
        // stateListener.
        player.setModelLiveData(stateListener)
    }

    fun setMediaListener(mediaListener: MediaListener) {
        this.mediaListener = mediaListener
    }

    fun playUrl(
        url: String?,
        mediaId: Int,
        mediaStatisticsType: MediaStatisticsType?,
        drm: DrmList?,
        item: PlayerItem?,
        analyticsInfo: PlayerAnalyticsInfo?
    ) {
        // Starts at -1, plays when ready and uses the languages saved by setupPlayer, which are
        // null if it never ran.
        playUrl(url, -1, mediaId, mediaStatisticsType, drm, true, defAudioLang, defTextLang, item, analyticsInfo)
    }

    /**
     * Plays url from position (ms; -1: from the start or the live point) in the given languages. A view that was
     * not set up (the phone's media fragment) makes its own player first.
     */
    fun playUrl(
        url: String?,
        position: Int,
        mediaId: Int,
        mediaStatisticsType: MediaStatisticsType?,
        mediaDrm: DrmList?,
        playWhenReady: Boolean,
        defaultAudioLanguage: String?,
        defaultTextLanguage: String?,
        playerItem: PlayerItem?,
        analyticsInfo: PlayerAnalyticsInfo?
    ) {
        if (exo2Player == null) {
            // A view used without setupPlayer makes its own, non-default player, with NPAW taken
            // from the app configuration.
            setupPlayer(null, false, null, defaultAudioLanguage, defaultTextLanguage, AppConfigProvider.config.systemProvider.isNPAWEnable())
        }
        this.url = url
        this.mediaId = mediaId
        // Without this reset, a new stream whose first state equals the old stream's last state
        // would not be counted.
        lastState = null
        // The URL fetch is counted only when a statistics type is given.
        mediaStatisticsType?.let { StatisticEngine.statGatherImpl.onGetUrl(mediaId.toLong(), it) }
        // The languages given here do not update this view's saved defaults.
        exo2Player?.setExoPlayerDefaultParams(defaultAudioLanguage, defaultTextLanguage)
        exo2Player?.playNewVideo(url, position.toLong(), mediaDrm, playWhenReady, analyticsInfo, mediaId)
    }

    fun continueVideo(analyticsInfo: PlayerAnalyticsInfo?) {
        exo2Player?.continueVideo()
    }

    fun pauseVideo(analyticsInfo: PlayerAnalyticsInfo?) {
        exo2Player?.pause()
    }

    fun stopVideo(analyticsInfo: PlayerAnalyticsInfo?) {
        // Only url is cleared, so mediaId and lastState keep their values after a stop.
        url = null
        exo2Player?.stopWithReset()
    }

    fun seekToPosition(position: Int) {
        exo2Player?.seekToPosition(position.toLong())
    }

    fun mute() {
        exo2Player?.mute()
    }

    fun unMute() {
        exo2Player?.unMute()
    }

    fun selectTrack(track: Track?) {
        exo2Player?.selectTrack(track)
    }

    fun clearTrackSelection(type: TrackType) {
        exo2Player?.clearTrackSelection(type)
    }

    fun saveLastSelectedTracksData(lastSelectedAudioIndex: String?, lastSelectedSubIndex: String?) {
        exo2Player?.saveLastSelectedTracksData(lastSelectedAudioIndex, lastSelectedSubIndex)
    }

    fun clearTrackSelectionValues() {
        exo2Player?.clearTrackSelectionValues()
    }

    fun showDebugView(show: Boolean) {
        // Changes only this text view's visibility.
        debugView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Shows the fingerprint's text over the video, or hides it when the fingerprint is not visible.
     */
    fun showFingerPrint(fingerPrint: FingerPrint) {
        // Stored so that a view receiving the same storage later shows this fingerprint at once.
        fingerDataStorage?.fingerPrint = fingerPrint
        fingerPrintView.text = fingerPrint.text
        fingerPrintView.visibility = if (fingerPrint.isVisible) View.VISIBLE else View.GONE
    }

    fun setQADebugListener(qaDebugMediaEventListener: QADebugMediaEventListener) {
        // Has no effect before a player exists, so call it after setupPlayer or playUrl.
        exo2Player?.setQADebugListener(qaDebugMediaEventListener)
    }

    fun releasePlayer() {
        url = null
        // exo2Player keeps the released player, so a later playUrl reuses it instead of creating a
        // new one.
        exo2Player?.release()
    }
}
