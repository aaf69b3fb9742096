/*
 * Provides the shared behaviour of mobile player screens by joining a child StbMediaFragment,
 * found by tag, with a MobileMediaControlDrawer. It routes drawer controls, picture-in-picture
 * broadcast intents, player state changes and Cast session events into the child's controller.
 * onViewCreated wires the listeners, and then subclass hooks supply the containers and views.
 * urlHandler decides for each item whether to show the geo-block shutter, the locked state, the
 * paid state, or to play locally or on a Cast device. It remembers the last playable URL so that a
 * Cast session started later can load that URL. The lifecycle callbacks stop the player unless
 * background playback is enabled and the item is not lockable. Switching between small and full
 * screen moves the video view, the shutter and the drawer frame between two containers.
 */
package com.tordanor.media_ui.presentation.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.media.MediaDataCondition
import com.tordanor.android.base_core.domain.media.MediaDataHolder
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.udp.DeviceInfo
import com.tordanor.android.base_core.domain.udp.UdpListener
import com.tordanor.android.base_core.domain.udp.UdpMessage
import com.tordanor.android.base_core.domain.udp.UdpObject
import com.tordanor.android.base_core.qa.QADebugMediaEventListener
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_ui.FullScreenSetter
import com.tordanor.android.base_ui.OutsidePipManager
import com.tordanor.android.base_ui.PiPModeController
import com.tordanor.android.base_ui.cast.getCurrentCastSession
import com.tordanor.android.base_ui.cast.getImgUrl
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.media.MobileMediaControlDrawer
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseMvvmFragment
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseViewModel
import com.tordanor.android.base_ui.utils.getColorFromAttr
import com.tordanor.media_core.DrmScheme
import com.tordanor.media_core.MediaModel
import com.tordanor.media_core.MediaPlayerStateListener
import com.tordanor.media_ui.R
import com.tordanor.media_ui.presentation.FeatureDataProvider
import com.tordanor.media_ui.presentation.MediaPlayerControlsListener
import com.tordanor.media_ui.presentation.PlayerEventProvider
import com.tordanor.media_ui.presentation.PlayerType
import com.tordanor.media_ui.presentation.stb.StbMediaFragment
import com.tordanor.media_ui.service.TordanorMediaService

import org.json.JSONException
import org.json.JSONObject

const val EXTRA_CONTROL_TYPE = "control_type"
/**
 * onSaveInstanceState stores the drawer's normal-screen flag under this key, or true when there is
 * no drawer.
 */
const val KEY_SAVE_INSTANCE_IS_VIDEO_NORMAL_SCREEN = "KEY_SAVE_INSTANCE_IS_VIDEO_FULL_SCREEN"
const val KEY_SAVE_INSTANCE_VIDEO_PROGRESS = "KEY_SAVE_INSTANCE_VIDEO_PROGRESS"

const val ACTION_PIP_CONTROLS = "ACTION_PIP_CONTROLS"
const val PIP_DATA_OBJECT = "PIP_DATA_OBJECT"
/**
 * The PiP broadcast receiver matches these CONTROL_TYPE values against the EXTRA_CONTROL_TYPE
 * extra of incoming intents.
 */
const val CONTROL_TYPE_PREVIOUS = 2
const val CONTROL_TYPE_PAUSE = 4
const val CONTROL_TYPE_PLAY = 6
const val CONTROL_TYPE_NEXT = 8
const val REQUEST_PREVIOUS = 1
const val REQUEST_PAUSE = 3
const val REQUEST_PLAY = 5
const val REQUEST_NEXT = 7

abstract class MobileBasePlayerFragment<T : MobileBaseViewModel> : MobileBaseMvvmFragment<T>(),
    FeatureDataProvider,
    MobileMediaEventProvider,
    PlayerEventProvider {

    /**
     * This flag is refreshed from the drawer state before every PiP action and PiP control update,
     * so its starting value only matters until the first such refresh.
     */
    private var isPlaying: Boolean = true
    private var isLive: Boolean = false
    protected var trailerNote = " (Trailer)"
    /**
     * onStop sets this flag and onResume clears it, so restoreVideo runs once per stop and resume
     * cycle.
     */
    private var onStopped: Boolean = false

    /**
     * Only the playable branch of urlHandler writes this pair. Cast loading reads the playback URL
     * and the Widevine license URL from it.
     */
    private var lastSuccessUrlWithType: Pair<MediaUrl?, MediaStatisticsType?>? = null
    private var playerItem: PlayerItem? = null

    /**
     * The stream position is captured while a Cast session is ending, and is used to seek the
     * local player after it disconnects. It is not reset after use.
     */
    private var chromeCastPlayerPosition: Long? = null

    var mediaFragment: StbMediaFragment? = null
        protected set

    /**
     * Each call asks the child controller again, so this returns null while there is no media
     * fragment or no controller.
     */
    open val mediaDataHolder: MediaDataHolder = object : MediaDataHolder {
        override fun getCurrentMediaCondition(): MediaDataCondition? {
            return mediaFragment?.getController()?.getCurrentMediaCondition()
        }
    }

    var mediaControlDrawer: MobileMediaControlDrawer? = null
        protected set

    protected var smallMediaContainer: ViewGroup? = null
    protected var fullScreenMediaContainer: ViewGroup? = null

    protected var progress: ProgressBar? = null
    protected var shutter: TextView? = null

    /**
     * Each drawer callback is forwarded to an overridable method of this fragment, so subclasses
     * change behaviour by overriding those methods rather than this listener. UDP device selection
     * maps to sendUdpMediaStartEvent.
     */
    private val controlEventListener = object : MobileMediaControlDrawer.ControlEventListener {
        override fun onChannelUp() {
            this@MobileBasePlayerFragment.onChannelUp()
        }

        override fun onChannelDown() {
            this@MobileBasePlayerFragment.onChannelDown()
        }

        override fun onNext() {
            this@MobileBasePlayerFragment.onNext()
        }

        override fun onPrevious() {
            this@MobileBasePlayerFragment.onPrevious()
        }

        override fun onPaidButtonClicked() {
            this@MobileBasePlayerFragment.onPaidButtonClicked()
        }

        override fun onUserSeekNavigationFinished(progress: Long) {
            this@MobileBasePlayerFragment.onUserSeekNavigationFinished(progress)
        }

        override fun onPlayPause(isOnPlayClick: Boolean) {
            this@MobileBasePlayerFragment.onPlayPause(isOnPlayClick)
        }

        override fun onAudioTrackSelected(track: Track?) {
            this@MobileBasePlayerFragment.onAudioTrackSelected(track)
        }

        override fun onUdpDeviceSelected(device: DeviceInfo?) {
            this@MobileBasePlayerFragment.sendUdpMediaStartEvent(device)
        }

        override fun onSubtitlesTrackSelected(track: Track?) {
            this@MobileBasePlayerFragment.onSubtitlesTrackSelected(track)
        }

        override fun onShowingLRewindTimeProgressIsFull() {
            this@MobileBasePlayerFragment.onShowingLRewindTimeProgressIsFull()
        }

        override fun isPrevEnabled(): Boolean {
            return isPrevItemEnable()
        }

        override fun isNextEnabled(): Boolean {
            return isNextItemEnable()
        }

        override fun onVolumeDisable() {
            this@MobileBasePlayerFragment.onVolumeDisable()
        }

        override fun onVolumeEnable() {
            this@MobileBasePlayerFragment.onVolumeEnable()
        }

        override fun onFullScreen() {
            this@MobileBasePlayerFragment.onFullScreen()
        }

        override fun onSmallScreen() {
            this@MobileBasePlayerFragment.onSmallScreen()
        }

        override fun onStartTrackingTouch() {
            this@MobileBasePlayerFragment.onStartTrackingTouch()
        }

        override fun qaShowDebugViews(show: Boolean) {
            this@MobileBasePlayerFragment.showDebugViews(show)
        }

        override fun updateFavoriteState(): Boolean {
            return this@MobileBasePlayerFragment.updateFavoriteState()
        }

        override fun onEnterPipMode() {
            this@MobileBasePlayerFragment.onEnterPipMode()
        }

        override fun updatePiPControls() {
            this@MobileBasePlayerFragment.updatePipControls()
        }

        override fun startOutsidePip() {
            this@MobileBasePlayerFragment.startOutsidePip()
        }

        override fun restartOutsidePip() {
            this@MobileBasePlayerFragment.restartOutsidePip()
        }

        override fun onLeavePipActivity() {
            this@MobileBasePlayerFragment.leavePipActivity()
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_PIP_CONTROLS) {
                // The playing state is re-read from the drawer before toggling. For example, when
                // the drawer reports PLAYING, isPlaying becomes true, a play or pause intent flips
                // it to false, and onPlayPause(false) pauses playback.
                val state = mediaControlDrawer?.getCurrentState()?.getMediaControlsState()
                isPlaying = state != MobileMediaControlDrawer.MediaControlsState.STOPPED
                isLive = isPipInLiveMode()
                // 2 - previous, 4/6 - play/pause toggle, 8 - next
                when (intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                    CONTROL_TYPE_PREVIOUS -> {
                        isPlaying = true
                        controlEventListener.onPrevious()
                    }
                    // Both control types act as the same toggle, so the value sent decides nothing
                    // beyond reaching this branch.
                    CONTROL_TYPE_PAUSE, CONTROL_TYPE_PLAY -> {
                        isPlaying = !isPlaying
                        controlEventListener.onPlayPause(isPlaying)
                    }

                    CONTROL_TYPE_NEXT -> {
                        isPlaying = true
                        controlEventListener.onNext()
                    }
                }
                // The PiP controls are refreshed even when the extra is missing (default 0) or
                // unknown and no branch ran.
                mediaControlDrawer?.updatePipControls()
            }
        }
    }

    private val mediaPlayerControlsListener = object : MediaPlayerControlsListener {
        override fun muteOptionChanged(mute: Boolean) {
            // The drawer takes the opposite flag: mute true means sound off.
            mediaControlDrawer?.changeSoundMode(!mute)
        }
    }

    private val moveToNextBlockedListener: () -> Unit = {
        moveToNext()
    }

    private val moveToPreviousBlockedListener: () -> Unit = {
        moveToPrevious()
    }

    /**
     * This listener is registered with the child fragment in onViewCreated. Each player state
     * calls the matching onPlayer handler, and any other state is ignored.
     */
    private val mediaPlayerStateListener = object : MediaPlayerStateListener {

        override fun onMediaPlayerStateChange(newMediaModel: MediaModel) {
            SPlog.d("Player", "onMediaPlayerStateChange" + newMediaModel.getPlayerState().name)
            when (newMediaModel.getPlayerState()) {
                MediaModel.PlayerState.IDLE -> onPlayerIdle(newMediaModel)
                MediaModel.PlayerState.PREPEARING -> onPlayerPrepearing(newMediaModel)
                MediaModel.PlayerState.PLAYING -> onPlayerPlaying(newMediaModel)
                MediaModel.PlayerState.STOPPED -> onPlayerStopped(newMediaModel)
                MediaModel.PlayerState.ERROR -> onPlayerError(newMediaModel)
                MediaModel.PlayerState.ENDED -> onPlayerEnded(newMediaModel)
                MediaModel.PlayerState.DRM_ERROR -> onPlayerDRMError(newMediaModel)
                else -> {
                    //ignore
                }
            }
        }
    }

    protected val castRemoteStatusCallback: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {

        override fun onStatusUpdated() {
            super.onStatusUpdated()

            mediaControlDrawer?.let { drawer ->
                val playerState = getRouter()?.getRemoteSession()?.remoteMediaClient?.playerState
                drawer.setupCastStatusName(playerState)
            }
        }
    }

    /**
     * A started or resumed session counts as a connection. An ended session, a failed start or a
     * failed resume counts as a disconnection, and a suspended session is ignored.
     */
    protected val castRemoteSessionManagerListener: SessionManagerListener<CastSession> = object : SessionManagerListener<CastSession> {

        override fun onSessionEnded(session: CastSession, error: Int) {
            onApplicationDisconnected(session, error)
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            onApplicationConnected(session)
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            onApplicationDisconnected(session, error)
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            onApplicationConnected(session)
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            onApplicationDisconnected(session, error)
        }

        override fun onSessionStarting(session: CastSession) {
            // The PiP button stays hidden while a session is connecting, and
            // onApplicationDisconnected shows it again.
            mediaControlDrawer?.setPipBtnVisibility(false)
        }

        override fun onSessionEnding(session: CastSession) {
            // The position is taken before the session ends, so the local player can later
            // continue from the point where remote playback stopped.
            chromeCastPlayerPosition = session.remoteMediaClient?.mediaStatus?.streamPosition
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            mediaControlDrawer?.setPipBtnVisibility(false)
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {}

        private fun onApplicationConnected(castSession: CastSession) {
            // A locked item is never cast: local playback is stopped and the locked handling runs
            // instead.
            if (isItemLocked()) {
                mediaFragment?.getController()?.systemStop()
                onItemLocked()
                return
            }
            // The cast starts from the local player's current position, or from 0 when there is no
            // condition. The license URL is taken from the DRM map under the Widevine scheme name.
            val position = mediaFragment?.getController()?.getCurrentMediaCondition()?.getCurrentPosition() ?: 0L
            val imgLogoUrl = getSelectItemLogoUrl()
            val url = lastSuccessUrlWithType?.first?.getPlaybackUrl()
            val drmLicenseUrl = lastSuccessUrlWithType?.first?.getDrm()?.la?.get(DrmScheme.WIDEVINE.name)?.licenseUrl

            val remoteMediaClient = castSession.remoteMediaClient

            // The drawer switches to remote mode even when nothing can be loaded because no
            // playable URL has been stored yet.
            mediaControlDrawer?.changePlaybackState(MobileMediaControlDrawer.PlaybackLocation.REMOTE)
            if (url != null && remoteMediaClient != null) {
                mediaControlDrawer?.setPipBtnVisibility(false)
                loadMediaToCastClient(imgLogoUrl, url, position, remoteMediaClient, castSession.castDevice?.friendlyName ?: "", drmLicenseUrl)
            }
        }

        // The error code is not used. Local playback resumes, and then seeks to the captured Cast
        // position, which is converted from Long to Int.
        private fun onApplicationDisconnected(session: CastSession, error: Int) {
            mediaControlDrawer?.changePlaybackState(MobileMediaControlDrawer.PlaybackLocation.LOCAL)
            mediaFragment?.getController()?.continuePlaying()
            chromeCastPlayerPosition?.let { position ->
                mediaFragment?.getController()?.seekToPosition(position.toInt())
            }
            mediaControlDrawer?.setPipBtnVisibility(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trailerNote = getString(R.string.tv_show_player_trailer_note)
        // The lookup yields null when no child has this tag or the child has another type, and
        // every mediaFragment call below then does nothing.
        mediaFragment = childFragmentManager.findFragmentByTag(StbMediaFragment.FRAGMENT_TAG) as? StbMediaFragment
        mediaFragment?.setMediaPlayerStateListener(mediaPlayerStateListener)
        mediaFragment?.setMediaPlayerControlListener(mediaPlayerControlsListener)

        mediaFragment?.provideMediaServicePlayListPresenter(viewModel.getMediaListPresenter())

        // The player stops when background playback is off, or when the item is lockable, even if
        // background playback is on.
        if (!AppConfigProvider.config.isPlayingInBgModeOn() || isItemLockable()) {
            mediaFragment?.getController()?.systemStop()
        }
        onStopped = false

        // provideMediaViews must set smallMediaContainer or fullScreenMediaContainer, because
        // provideMediaDrawer runs next and requires one of them.
        provideMediaViews(view)
        provideMediaDrawer()
        provideDescriptionViews(view)
        provideUdpListener()

        registerPipReceiver()
    }

    /**
     * The small container is preferred, and the full-screen container is forced non-null only when
     * there is no small container.
     */
    open fun provideMediaDrawer() {
        val container = smallMediaContainer ?: fullScreenMediaContainer!!
        mediaControlDrawer = MobileMediaControlDrawer(
            container = container,
            mediaDataHolder = mediaDataHolder,
            isQADebugEnabled = mediaFragment?.provideViewModel()?.showDebugViewInPlayer() ?: false,
            udpButtonClickListener = View.OnClickListener {
                mediaFragment?.provideViewModel()?.sendUdpMessage("ping")
            }
        )

        container.addView(mediaControlDrawer?.getGlobalFrame())

        mediaControlDrawer?.setControlEventListener(controlEventListener)

        mediaFragment?.getView()?.apply {
            // Touches on the video view go to the drawer's gesture detector. When there is no
            // drawer the listener returns false, so the touch is not consumed.
            setOnTouchListener { _, event ->
                mediaControlDrawer?.getGestureDetector()?.onTouchEvent(event) ?: false
            }
        }

        mediaFragment?.setQADebugListener(object : QADebugMediaEventListener {
            override fun onQADebugEvent(text: String, color: Int) {
                mediaControlDrawer?.qaLogText(text, color)
            }
        })
    }

    open fun showDebugViews(show: Boolean) {
        if (show) {
            mediaFragment?.getController()?.showDebugViews()
        } else {
            mediaFragment?.getController()?.hideDebugViews()
        }
    }

    /**
     * The next four handlers do nothing for trailers, so channel and item navigation is blocked
     * while a trailer plays.
     */
    open fun onChannelUp() {
        if (isItemTrailer().not()) {
            moveToNext()
        }
    }

    open fun onChannelDown() {
        if (isItemTrailer().not()) {
            moveToPrevious()
        }
    }

    open fun onNext() {
        if (isItemTrailer().not()) {
            moveToNext()
        }
    }

    open fun onPrevious() {
        if (isItemTrailer().not()) {
            moveToPrevious()
        }
    }

    open fun updateFavoriteState(): Boolean {
        return false
    }

    abstract fun provideMediaViews(view: View)
    abstract fun provideDescriptionViews(view: View)
    open fun onStartTrackingTouch() {}
    open fun onShowingLRewindTimeProgressIsFull() {}

    private fun provideUdpListener() {
        // Each discovered device is added to the drawer's list, and whole device-name lists are
        // ignored.
        mediaFragment?.provideViewModel()?.initUdpListener(object : UdpListener {
            override fun onDeviceReceived(deviceInfo: DeviceInfo) {
                SPlog.d("_Udp_device", deviceInfo.getDeviceName())
                mediaControlDrawer?.addDevice(deviceInfo)
            }

            override fun onDeviceListReceive(deviceList: List<String>) {}
        })
    }

    private fun registerPipReceiver() {
        (activity as? PiPModeController)?.registerPiPBroadcastReceiver(broadcastReceiver)
    }

    /**
     * The PiP flag is cleared before the background player is reset and the activity leaves PiP.
     */
    fun leavePipActivity() {
        mediaFragment?.setIsPipMode(false)

        resetBackGroundPlayer()
        (activity as? PiPModeController)?.leavePipActivity()
    }

    fun startOutsidePip() {
        mediaFragment?.setIsPipMode(true)
        mediaFragment?.setPlayerType(getPlayerType().name)

        // Outside PiP starts only after urlHandler has stored an item, and only when the activity
        // implements OutsidePipManager.
        playerItem?.let { (activity as? OutsidePipManager)?.startOutsidePiPMode(it) }
    }

    /**
     * This method requires the activity to implement PiPModeController; the cast throws otherwise.
     */
    fun restartOutsidePip() {
        mediaFragment?.setIsPipMode(true)
        (activity as PiPModeController).restartOutsidePiPMode(
            mediaControlDrawer?.getCurrentState()?.getMediaControlsState() != MobileMediaControlDrawer.MediaControlsState.STOPPED,
            isPipInLiveMode(),
            mediaControlDrawer?.getIsPrevItemEnabled() ?: false,
            mediaControlDrawer?.getIsNextItemEnabled() ?: false
        )
    }

    /**
     * The player type is passed to the child before the PiP state is computed, so both the child
     * and the activity see the same screen type.
     */
    fun onEnterPipMode() {
        mediaFragment?.setIsPipMode(true)
        mediaFragment?.setPlayerType(getPlayerType().name)

        val state = mediaControlDrawer?.getCurrentState()?.getMediaControlsState()
        isPlaying = state != MobileMediaControlDrawer.MediaControlsState.STOPPED
        isLive = isPipInLiveMode()
        // Only API 26 and later start PiP, with the drawer's controls hidden first. Older versions
        // report a non-fatal throwable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaControlDrawer?.switchControlHiding(true)
            (activity as? PiPModeController)?.startPiPMode(
                isPlaying,
                isLive,
                mediaControlDrawer?.getIsPrevItemEnabled() ?: false,
                mediaControlDrawer?.getIsNextItemEnabled() ?: false
            )
        } else {
            QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))
        }
    }

    fun updatePipControls() {
        mediaFragment?.setPlayerType(getPlayerType().name)

        val state = mediaControlDrawer?.getCurrentState()?.getMediaControlsState()
        isPlaying = state != MobileMediaControlDrawer.MediaControlsState.STOPPED
        isLive = isPipInLiveMode()
        (activity as? PiPModeController)?.updatePiPModeControls(
            isPlaying,
            isLive,
            mediaControlDrawer?.getIsPrevItemEnabled() ?: false,
            mediaControlDrawer?.getIsNextItemEnabled() ?: false
        )
    }

    open fun onPlayPause(isOnPlayClick: Boolean) {
        SPlog.d("Player", "onPlayPause $isOnPlayClick" + '\n'+mediaFragment?.getController());

        if (isOnPlayClick) {
            mediaFragment?.getController()?.continuePlaying()
        } else {
            mediaFragment?.getController()?.pausePlaying()
        }
    }

    open fun onAudioTrackSelected(track: Track?) {
        mediaFragment?.getController()?.selectAudioTrack(track)
    }

    open fun onSubtitlesTrackSelected(track: Track?) {
        mediaFragment?.getController()?.selectSubtitlesTrack(track)
    }

    open fun onPlayPressedWhenNonPlayState() {
        requestUrl(false)
    }

    /**
     * Seek positions above Int.MAX_VALUE do not survive the conversion to Int. The full Long value
     * is saved as the latest position.
     */
    open fun onUserSeekNavigationFinished(progress: Long) {
        mediaFragment?.getController()?.seekToPosition(progress.toInt())
        mediaFragment?.saveLatestPosition(progress)
    }

    /**
     * The drawer icon is updated before the controller, so the two stay in step with each other.
     */
    override fun onVolumeEnable() {
        mediaControlDrawer?.changeSoundMode(true)
        mediaFragment?.getController()?.unMute(true)
    }

    override fun onVolumeDisable() {
        mediaControlDrawer?.changeSoundMode(false)
        mediaFragment?.getController()?.mute(true)
    }

    /**
     * isEnded is true when the position is within one unit of the duration. For example, position
     * 5999 with duration 6000 is reported as ended. Position 6000, or position 0, is not reported
     * at all.
     */
    override fun onPlayerStopped(newMediaModel: MediaModel) {
        shutter?.setVisibility(View.GONE)
        val position = mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getCurrentPosition() ?: 0L
        val duration = (mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getDuration() ?: 0L)
        val isEnded = position + 1 >= duration
        if (position != 0L && position < duration) {
            updatePlayingPositionEvent(position, duration, isEnded)
        }

        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.STOPPED, newMediaModel.getTracksMap())
        progress?.setVisibility(View.GONE)
    }

    override fun onPlayerDRMError(newMediaModel: MediaModel) {
    }

    override fun onPlayerIdle(newMediaModel: MediaModel) {
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.IDLE, newMediaModel.getTracksMap())
        progress?.setVisibility(View.GONE)
    }

    override fun onPlayerPlaying(newMediaModel: MediaModel) {
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.PLAYING, newMediaModel.getTracksMap())
        shutter?.setVisibility(View.GONE)
        progress?.setVisibility(View.GONE)
    }

    override fun onPlayerPrepearing(newMediaModel: MediaModel) {
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.PREPARING, newMediaModel.getTracksMap())
        progress?.setVisibility(View.VISIBLE)
    }

    /**
     * The shutter shows the player's error message, or the default shutter text when there is
     * none. The controls are forced visible so the user can act on the error.
     */
    override fun onPlayerError(newMediaModel: MediaModel) {
        shutter?.setVisibility(View.VISIBLE)
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.ERROR, newMediaModel.getTracksMap())
        progress?.setVisibility(View.GONE)
        shutter?.let {
            it.text = newMediaModel.getErrorMessage() ?: getString(R.string.default_video_shutter)
        }
        mediaControlDrawer?.showMediaControl()

        mediaControlDrawer?.qaLogText(newMediaModel.getErrorMessage() ?: getString(R.string.default_video_shutter), android.graphics.Color.RED)
    }

    override fun onPlayerEnded(newMediaModel: MediaModel) {
        val duration = mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getDuration()
        // An ended item is reported with its duration as the position and the ended flag set, even
        // when the duration is null.
        updatePlayingPositionEvent(duration, duration, true)
        progress?.setVisibility(View.GONE)
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.ENDED, newMediaModel.getTracksMap())
        mediaControlDrawer?.showMediaControl()
    }

    /**
     * On phones the screen is forced into sensor landscape unless this is the PiP fragment. The
     * views are moved only when a small container exists and the video is not already in the
     * full-screen container.
     */
    protected fun setupFullScreen(isPipFragment: Boolean = false) {
        if (isPhone()) {
            if (activity?.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && !isPipFragment) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        mediaFragment?.view?.run {
            if (smallMediaContainer != null && this.parent != fullScreenMediaContainer) {
                setupFullMediaView(this)
            }
        }
        fullScreenMediaContainer?.visibility = View.VISIBLE
        // The drawer's volume icon is re-synced with the player's mute state after the move.
        refreshMute()
        mediaControlDrawer?.changeScreenSizeMode(isNormalScreen = false)
        getRouter()?.hideNavigationMenu()
        (activity as? FullScreenSetter)?.setFullScreen()
    }

    /**
     * Each view is detached from its current parent first, because addView throws for a view that
     * already has a parent. The views are added in this order so the drawer frame is drawn above
     * the shutter, which is drawn above the video.
     */
    private fun setupFullMediaView(videoFrView: View) {
        (videoFrView.parent as? ViewGroup)?.removeView(videoFrView)
        fullScreenMediaContainer?.addView(videoFrView)
        (shutter?.parent as? ViewGroup)?.removeView(shutter)
        fullScreenMediaContainer?.addView(shutter)
        (mediaControlDrawer?.getGlobalFrame()?.parent as? ViewGroup)?.removeView(mediaControlDrawer?.getGlobalFrame())
        fullScreenMediaContainer?.addView(mediaControlDrawer?.getGlobalFrame())
    }

    protected fun setupSmallScreen() {
        if (isPhone()) {
            if (activity?.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        val videoView = mediaFragment?.view
        // When the video cannot move into a small container, the full-screen container is hidden
        // and playback is paused instead.
        if (smallMediaContainer != null && videoView != null && videoView.parent != smallMediaContainer) {
            setupSmallMediaView(videoView)
        } else {
            fullScreenMediaContainer?.visibility = View.GONE
            mediaFragment?.getController()?.pausePlaying()
        }

        // TV show and movie playback stops completely when leaving full screen.
        if (getPlayerType() == PlayerType.TV_SHOW || getPlayerType() == PlayerType.MOVIE) {
            mediaFragment?.getController()?.systemStop()
        }

        mediaControlDrawer?.changeScreenSizeMode(isNormalScreen = true)
        getRouter()?.showNavigationMenu()
        (activity as? FullScreenSetter)?.clearFullScreen()
    }

    private fun setupSmallMediaView(videoFrView: View) {
        (videoFrView.parent as? ViewGroup)?.removeView(videoFrView)
        smallMediaContainer?.addView(videoFrView)
        fullScreenMediaContainer?.visibility = View.GONE
        (shutter?.parent as? ViewGroup)?.removeView(shutter)
        smallMediaContainer?.addView(shutter)
        (mediaControlDrawer?.getGlobalFrame()?.parent as? ViewGroup)?.removeView(mediaControlDrawer?.getGlobalFrame())
        smallMediaContainer?.addView(mediaControlDrawer?.getGlobalFrame())
    }

    fun isPhone(): Boolean {
        // The answer defaults to true when the fragment has no context.
        return context?.resources?.getBoolean(R.bool.is_phone_less_then_600dp) ?: true
    }

    fun forceRecreatePlayer(canCreate: Boolean) {
        if (isPhone().not()) {
            mediaFragment?.forceRecreatePlayer(canCreate)
        }
    }

    open fun isPlayerEnable(): Boolean = true

    /**
     * The controller is stopped under the same background-play condition as in onViewCreated and
     * onStop.
     */
    fun clearMediaValues() {
        mediaControlDrawer?.changeMediaState(MobileMediaControlDrawer.MediaControlsState.IDLE, null)

        mediaControlDrawer?.setProgressBounds(0, 0)
        mediaFragment?.clearTrackSelectionValues()
        mediaControlDrawer?.progressesValueClear()
        mediaControlDrawer?.cancelTimer()
        if (!AppConfigProvider.config.isPlayingInBgModeOn() || isItemLockable()) {
            mediaFragment?.getController()?.systemStop()
        }
    }

    /**
     * Checks run in a fixed order: geo-block error, then locked, then paid, then playable. Only
     * the playable branch stores lastSuccessUrlWithType, so casting later always uses the last
     * URL that was allowed to play.
     */
    fun urlHandler(playerItem: PlayerItem) {
        // The item is stored before any check, so outside PiP can start with it even in the locked
        // or paid branches.
        this.playerItem = playerItem
        clearMediaValues()
        // The PiP button is shown again only in the playable branch below.
        mediaControlDrawer?.setPipBtnVisibility(false)
        val error = playerItem.getMediaUrl()?.getErrorCode()
        if (error == InternalErrorResult.GEO_BLOCK_CONTENT_ERROR) {
            mediaFragment?.getController()?.systemStop()
            setupGeoBlockShutter()
        } else {
            if (isItemLocked()) {
                mediaControlDrawer?.setupPaidBtn(isActive = false, priceSettings = null)
                setupDefaultState()
                onItemLocked()
            } else if (isPaidItem()) {
                setupPaidState()
            } else {
                mediaControlDrawer?.setPipBtnVisibility(true)

                mediaControlDrawer?.setupPaidBtn(isActive = false, priceSettings = null)
                val session = getRouter()?.getRemoteSession()
                this.lastSuccessUrlWithType = Pair(playerItem.getMediaUrl(), playerItem.mediaStatisticsType)
                // The item is cast when the router has a remote session with a media client.
                // Otherwise it plays locally, and a missing media URL skips the remote case.
                if (session != null && session.remoteMediaClient != null) {
                    playerItem.getMediaUrl()?.let { playUrlRemote(it, session) }
                } else {
                    playUrlLocal(playerItem)
                }
            }
        }
    }

    /**
     * The controller is stopped and the shutter text cleared, so the paid button is the only
     * prompt left on the player.
     */
    protected fun setupPaidState() {
        setupDefaultState()

        shutter?.text = ""
        shutter?.visibility = View.GONE

        mediaControlDrawer?.changeMediaState(state = MobileMediaControlDrawer.MediaControlsState.PAID_CONTENT, tracksMap = null)

        mediaControlDrawer?.setupPaidBtn(isActive = true, priceSettings = getPriceSettings())
    }

    private fun setupDefaultState() {
        mediaControlDrawer?.progressesValueClear()
        mediaFragment?.getController()?.systemStop()
    }

    /**
     * The heading ends in two newlines and is measured with them. For example, a 10-character
     * heading and a 20-character hint give size spans of 0 to 10 and 10 to 30, with typeface and
     * colour spans covering 0 to 30.
     */
    private fun setupGeoBlockShutter() {
        val first = getString(R.string.player_geo_content_blocked_error_mob) + "\n\n"
        val firstSize = requireContext().resources.getDimensionPixelSize(R.dimen.sub_header_18px_18sp)
        val second = getString(R.string.player_geo_content_blocked_error_hint)
        val secondSize = requireContext().resources.getDimensionPixelSize(R.dimen.body_14px_14sp)
        mediaControlDrawer?.qaLogText(first + second, android.graphics.Color.RED)

        val builder = SpannableStringBuilder()
        builder.append(first)
        builder.setSpan(AbsoluteSizeSpan(firstSize), 0, first.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(second)
        builder.setSpan(AbsoluteSizeSpan(secondSize), first.length, first.length + second.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            TextAppearanceSpan(requireContext(), R.style.TextIbmPlexSans),
            0, first.length + second.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        val color = getColorFromAttr(requireContext(), R.attr.custom_theme_in_button_text_color_inactive)
        builder.setSpan(
            ForegroundColorSpan(color),
            0, first.length + second.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        shutter?.setText(builder, TextView.BufferType.SPANNABLE)
        shutter?.visibility = View.VISIBLE
    }

    /**
     * The license URL comes from lastSuccessUrlWithType rather than from mediaUrl, and urlHandler
     * sets both to the same item just before calling this method.
     */
    open fun playUrlRemote(mediaUrl: MediaUrl?, session: CastSession) {

        val mediaClient = session.remoteMediaClient
        SPlog.d("BASE_PLAYER", "session $session client$mediaClient")
        val imgLogoUrl = getSelectItemLogoUrl()
        val castMovieUrl = mediaUrl?.getPlaybackUrl()
        val drmLicenseUrl = lastSuccessUrlWithType?.first?.getDrm()?.la?.get(DrmScheme.WIDEVINE.name)?.licenseUrl
        mediaControlDrawer?.changePlaybackState(MobileMediaControlDrawer.PlaybackLocation.REMOTE)

        // The drawer is already in remote mode at this point, so a blank URL leaves it remote with
        // nothing loaded.
        if (!castMovieUrl.isNullOrBlank() && mediaClient != null) {
            loadMediaToCastClient(imgLogoUrl, castMovieUrl, getLatestPosition() ?: 0L, mediaClient, session.castDevice?.friendlyName ?: "", drmLicenseUrl)
        }
    }

    open fun playUrlLocal(playerItem: PlayerItem) {
        shutter?.visibility = View.GONE
        mediaControlDrawer?.changePlaybackState(MobileMediaControlDrawer.PlaybackLocation.LOCAL)
        // Playback starts only in full-screen mode with a visible full-screen container, or in
        // normal mode with a small container. Otherwise only the shutter is hidden and the mute
        // state refreshed.
        val isFullScreen = mediaControlDrawer?.getMediaControlDrawerState()?.isNormalScreen() == false
        if ((isFullScreen && fullScreenMediaContainer?.visibility == View.VISIBLE) ||
            (mediaControlDrawer?.getMediaControlDrawerState()?.isNormalScreen() == true && smallMediaContainer != null)
        ) {
            mediaFragment?.getController()?.startPlaying(playerItem = playerItem, seekPosition = getLatestPosition()?.toInt() ?: 0)
        }
        refreshMute()
    }

    private fun refreshMute() {
        // A null mute state, which happens when there is no child fragment, is treated as muted.
        // Both calls go through the drawer's listener, so they reach onVolumeEnable or
        // onVolumeDisable.
        if (mediaFragment?.isMute() == false) {
            mediaControlDrawer?.getControlEventListener()?.onVolumeEnable()
        } else {
            mediaControlDrawer?.getControlEventListener()?.onVolumeDisable()
        }
    }

    private fun restoreVideo() {
        // The cast of the application context throws unless the application is AppTordanor.
        // Nothing is requested while a Cast session exists.
        val castSession = getCurrentCastSession(context = context, systemProvider = (context?.applicationContext as AppTordanor).getAppSystemProvider())
        if (castSession != null) return
        if (isSelectItemExist() || isItemTrailer()) {
            requestUrl(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // While the PiP activity is running, its controls are refreshed with the current state
        // first.
        if (AppConfigProvider.config.isPipActivityRunning) {
            updatePipControls()
        }
        if (isItemLocked()) {
            mediaFragment?.getController()?.systemStop()
            onItemLocked()
        } else {
            if (isPlayerEnable()) {
                // After onStop, the start-paused mode is set before restoreVideo requests the URL,
                // so non-TV items come back paused.
                if (onStopped) {
                    pauseStreamIfNeed()
                    restoreVideo()
                    onStopped = false
                }

                val isFullScreen = mediaControlDrawer?.getMediaControlDrawerState()?.isNormalScreen() == false
                val setter = activity as? FullScreenSetter
                if (!isFullScreen) {
                    setter?.clearFullScreen()
                } else {
                    setter?.setFullScreen()
                }

                refreshMute()
                // The drawer's playback location follows whether a Cast session currently exists,
                // regardless of the state it had before the pause.
                mediaControlDrawer?.changePlaybackState(
                    if (getCurrentCastSession(context = context, systemProvider = (context?.applicationContext as AppTordanor).getAppSystemProvider()) == null) {
                        MobileMediaControlDrawer.PlaybackLocation.LOCAL
                    } else {
                        MobileMediaControlDrawer.PlaybackLocation.REMOTE
                    },
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This uses the same reporting rule as onPlayerStopped: nothing is reported for position 0
        // or for a position at or past the duration.
        val position = mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getCurrentPosition() ?: 0L
        val duration = mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getDuration() ?: 0L
        val isEnded = position + 1 >= duration
        if (position != 0L && position < duration) {
            updatePlayingPositionEvent(position, duration, isEnded)
        }
    }

    private fun pauseStreamIfNeed() {
        // Only the live TV type resumes playing. Every other type is put into start-paused mode.
        if (getPlayerType() != PlayerType.TV) {
            mediaFragment?.getController()?.setStartPausedMode()
        }
    }

    override fun onStop() {
        super.onStop()
        SPlog.d("PlayerStop", "onStop")
        if (!AppConfigProvider.config.isPlayingInBgModeOn() || isItemLockable()) {
            mediaFragment?.getController()?.systemStop()
        }
        onStopped = true
    }

    /**
     * The receiver is unregistered before the full-screen container is emptied and dropped, and
     * both happen before the base class tears down the view.
     */
    override fun onDestroyView() {
        (activity as? PiPModeController)?.unregisterPiPBroadcastReceiver(broadcastReceiver)

        fullScreenMediaContainer?.removeAllViews()
        fullScreenMediaContainer = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_SAVE_INSTANCE_IS_VIDEO_NORMAL_SCREEN, mediaControlDrawer?.getMediaControlDrawerState()?.isNormalScreen() ?: true)
        super.onSaveInstanceState(outState)
    }

    /**
     * The when expression covers every PlayerType entry, so adding an entry makes this function
     * and the next one fail to compile until they are updated.
     */
    private fun getMediaDataType(): Int {
        return when (getPlayerType()) {
            PlayerType.TV, PlayerType.LIVE_EVENTS -> MediaMetadata.MEDIA_TYPE_GENERIC
            PlayerType.TV_SHOW -> MediaMetadata.MEDIA_TYPE_TV_SHOW
            PlayerType.MOVIE -> MediaMetadata.MEDIA_TYPE_MOVIE
            PlayerType.CATCHUP -> MediaMetadata.MEDIA_TYPE_MOVIE
        }
    }

    private fun getMediaInfoType(): Int {
        return when (getPlayerType()) {
            PlayerType.TV, PlayerType.LIVE_EVENTS -> MediaInfo.STREAM_TYPE_LIVE
            PlayerType.TV_SHOW -> MediaInfo.STREAM_TYPE_BUFFERED
            PlayerType.MOVIE -> MediaInfo.STREAM_TYPE_BUFFERED
            PlayerType.CATCHUP -> MediaInfo.STREAM_TYPE_BUFFERED
        }
    }

    private fun resetPlayer() {
        mediaFragment?.getController()?.systemStop()
    }

    /**
     * The player is stopped only when background playback is on. The media service is stopped
     * whenever the default player is not in use.
     */
    protected fun resetBackGroundPlayer() {
        if (AppConfigProvider.config.isPlayingInBgModeOn()) {
            resetPlayer()
        }

        if (AppConfigProvider.config.isDefaultPlayerUsed.not()) {
            val intent = Intent(activity?.applicationContext, TordanorMediaService::class.java)
            intent.action = TordanorMediaService.ACTION_STOP_SERVICE
            activity?.stopService(intent)
        }
    }

    protected fun loadMediaToCastClient(
        imgUrl: String?,
        movieUrl: String?,
        currentPosition: Long,
        client: RemoteMediaClient,
        deviceName: String,
        drmLicenseUrl: String?,
    ) {
        // Local playback is paused and the device name shown before the duplicate-content check
        // below, so these steps happen even when nothing is loaded.
        mediaControlDrawer?.setPipBtnVisibility(false)
        mediaFragment?.getController()?.pausePlaying()
        mediaControlDrawer?.setupCastDeviceName(deviceName)
        val mediaType = getMediaDataType()
        val movieMetadata = MediaMetadata(mediaType)

        movieMetadata.putString(MediaMetadata.KEY_TITLE, getMediaTitle() ?: "")

        // TV shows put the subtitle in the series title and add season and episode numbers;
        // trailers instead append trailerNote and carry no numbers. Other types use the subtitle
        // as KEY_SUBTITLE only when it is non-null.
        if (mediaType != MediaMetadata.MEDIA_TYPE_TV_SHOW) {
            getCastSubtitle()?.let {
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, it)
            }
        } else {
            if (isItemTrailer()) {
                getCastSubtitle().let {
                    movieMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, (it ?: "") + trailerNote)
                }
            } else {
                getCastSubtitle().let {
                    movieMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, it ?: "")
                }
                // Season and episode numbers that are missing or not numeric become 0. For
                // example, "3" gives 3, while "S3" gives 0.
                movieMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, getCastSeasonNumber()?.toIntOrNull() ?: 0)
                movieMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, getCastEpisodeNumber()?.toIntOrNull() ?: 0)
            }
        }
        context?.let {
            movieMetadata.addImage(WebImage(Uri.parse(getImgUrl(imgUrl, it, listOf("137x193")))))
        }

        val jsonObj = JSONObject()
        try {
            // In org.json, putting a null value removes the key, so the custom data carries no
            // licenseURL when there is no Widevine license.
            jsonObj.put("licenseURL", drmLicenseUrl)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val mediaInfo = MediaInfo.Builder(movieUrl ?: "")
            .setContentUrl(movieUrl ?: "")
            .setStreamType(getMediaInfoType())
            .setContentType("application/dash+xml")
            .setMetadata(movieMetadata).setCustomData(jsonObj)
            .build()
        val options = MediaLoadOptions.Builder()
            .setPlayPosition(currentPosition)
            .setAutoplay(true)
            .build()
        // A load is skipped when the receiver already plays this URL, so reconnecting to a session
        // that is already playing the same item does not restart it.
        if (client.currentItem?.media?.contentId == mediaInfo.contentId) return
        client.load(mediaInfo, options)
    }

    /**
     * Live mode is detected by comparing the stored PiP player type string with the TV and
     * LIVE_EVENTS names.
     */
    private fun isPipInLiveMode() = AppConfigProvider.config.getPipPlayerType() == PlayerType.TV.name || AppConfigProvider.config.getPipPlayerType() == PlayerType.LIVE_EVENTS.name

    fun refreshFavoriteControlState() {
        // The drawer's favourite state is changed only when a presenter exists and supports
        // favourites. Otherwise it is left as it was.
        val isFavorite = viewModel.getMediaListPresenter()?.let {
            if (it.isFavoritesPropertyExists()) it.serviceIsCurrentItemFavorite()
            else null
        }
        if (isFavorite != null) {
            mediaControlDrawer?.setupFavoriteView(isFavorite)
        }
    }

    fun checkPipPlaying() {
        controlEventListener.onPlayPause(true)
    }

    /**
     * The media type is sent as the enum ordinal, so reordering PlayerType changes the number
     * receivers get. The start position falls back to 0 when there is no media condition.
     */
    fun sendUdpMediaStartEvent(deviceInfo: DeviceInfo?) {
        val udpObject = UdpObject(
            itemId = getItemId(),
            mediaTitle = getMediaTitle(),
            startPosition = mediaControlDrawer?.getMediaDataHolder()?.getCurrentMediaCondition()?.getCurrentPosition() ?: 0,
            mediaType = getPlayerType().ordinal,
            selectedSeasonId = getSelectedSeasonId(),
            selectedSeriesId = getSelectedEpisodeId() ?: 0,
            selectedCatchupChannelId = getSelectedCatchupChannelId(),
            selectedCatchupId = getSelectedCatchupId(),
            selectedCatchupProgrammeId = getSelectedCatchupProgrammeId(),
            selectItemLogoUrl = getSelectItemLogoUrl(),
        )
        val message = UdpMessage(command = "play", deviceInfo = deviceInfo, media = udpObject)
        mediaFragment?.provideViewModel()?.sendUdpEventMessage(message)
    }

    /**
     * These defaults of null lead loadMediaToCastClient to omit the subtitle, send an empty series
     * title, and send season and episode 0.
     */
    open fun getCastSubtitle(): String? {
        return null
    }

    open fun getCastSeasonNumber(): String? {
        return null
    }

    open fun getCastEpisodeNumber(): String? {
        return null
    }

    abstract fun getSelectItemLogoUrl(): String?

    abstract fun getPlayerType(): PlayerType
}
