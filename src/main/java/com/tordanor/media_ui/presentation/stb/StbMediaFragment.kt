/*
 * Hosts the video player view for this screen and connects it to the view model's presenter in
 * both directions. Commands from the presenter arrive through doPlayerActionListener, which is set
 * in onViewCreated, and each one maps to a TordanorVideo call. Player state, tracks and DRM
 * license results come back through mediaListener. A player view is attached by addTordanorVideo
 * and must then be passed to initTordanorVideo, either from onViewCreated or when the media
 * service connects. onStart binds the services, onStop either keeps or releases the player and
 * unbinds, and onDestroy drops the view reference so the next attach builds a new view.
 */
package com.tordanor.media_ui.presentation.stb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmPersistentLicense
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.finger_print.FingerPrint
import com.tordanor.android.base_core.domain.finger_print.FingerPrintListener
import com.tordanor.android.base_core.domain.media.MediaDataCondition
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.qa.QADebugMediaEventListener
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_ui.FingerPrintCommonEngine
import com.tordanor.android.base_ui.MediaFragment
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.base_ui.stb.base_controls.StbBaseMvvmFragment
import com.tordanor.media_core.MediaAction
import com.tordanor.media_core.MediaAction.PlayerCommand
import com.tordanor.media_core.MediaExternalPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_core.MediaModel.PlayerState
import com.tordanor.media_core.MediaPlayerStateListener
import com.tordanor.media_ui.R
import com.tordanor.media_ui.players.DrmResult
import com.tordanor.media_ui.players.MediaListener
import com.tordanor.media_ui.players.TordanorVideo
import com.tordanor.media_ui.players.VideoRestarter
import com.tordanor.media_ui.players.exo.Exo2Player
import com.tordanor.media_ui.presentation.MediaPlayerControlsListener
import com.tordanor.media_ui.presentation.stb.di.StbMediaFragmentSubcomponent
import com.tordanor.media_ui.presenter.MediaPresenterImpl
import com.tordanor.media_ui.presenter.di.MediaSubcomponent
import com.tordanor.media_ui.service.NowPlayingCardService
import com.tordanor.media_ui.service.TordanorMediaService

import java.util.HashMap

import javax.inject.Inject

/**
 * Player screen for set-top boxes. With the service player it borrows the player from
 * TordanorMediaService over a binding. With the default player it builds the TordanorVideo directly
 * in onViewCreated.
 */
class StbMediaFragment :
    StbBaseMvvmFragment<StbMediaViewModel>(), MediaFragment {

    /**
     * Set in onViewCreated and again in forceRecreatePlayer. onStart binds the service after
     * onViewCreated, so serviceConnection reads it only after it has been assigned.
     */
    lateinit var container: FrameLayout

    /**
     * Null until addTordanorVideo runs, and cleared again in onDestroy. Because of this, every use
     * in this class goes through a null-safe call.
     */
    var tordanorVideo: TordanorVideo? = null

    /**
     * Injected in onCreate. initTordanorVideo hands it to the player as its fingerDataStorage.
     */
    @Inject
    lateinit var fingerPrintCommonEngine: FingerPrintCommonEngine

    /**
     * While this is true, START_RESTARTER commands are ignored.
     */
    private var isScreenSaverActive = false
    /**
     * Holds the result of bindService. onStop checks it and resets it first, so unbindService runs
     * at most once for each successful bind.
     */
    private var mIsBound = false
    private var isSaveInstanceStateNull = false
    private var mediaPlayerControlsListener: MediaPlayerControlsListener? = null
    private var mediaPlayerStateListener: MediaPlayerStateListener? = null
    private var mediaServicePlayListPresenter: MediaListPresenter? = null
    /**
     * Read when the media service connects. If it is false, that one connection attaches no
     * player. It goes back to true after any connection that gets past the single-activity PiP
     * check.
     */
    private var canCreate = true
    /**
     * Its tordanorVideo is set in initTordanorVideo. Every playback command except START_RESTARTER
     * cancels its pending callbacks first, so a scheduled restart cannot override a newer command.
     */
    private var videoReStarter = VideoRestarter()

    /**
     * Called by the player with each state change. The view model always receives the state, error
     * and tracks, whether or not DRM data is present.
     */
    private val mediaListener = object : MediaListener {
        override fun refreshMediaModel(
            playerState: MediaModel.PlayerState,
            errorMessage: String?,
            tracksMap: HashMap<TrackType, MutableList<Track>>?,
            drmResult: DrmResult?
        ) {
            SPlog.d("Player", "refreshMediaModel $playerState")

            // License bookkeeping happens only when the result carries a pssh kid. The remove flag
            // decides between deleting the stored license and inserting a new one.
            if (drmResult?.drmPsshKid != null) {
                SPlog.d("DRM", " insertDrmLicense ${drmResult.drmPsshKid} ")

                val psshKid = drmResult.drmPsshKid
                if (drmResult.remove) {
                    if (psshKid != null) {
                        viewModel.removeDrmLicense(psshKid)
                    }
                } else {
                    val keyId = drmResult.keyId
                    // Nothing is stored unless both the key id and the pssh kid are present. For
                    // example, with the clock at 1,000,000,000,000 ms the threshold is
                    // 500,000,000. An expirationTime of 3600 is below it, so the limit becomes
                    // 3600 + 1,000,000,000 − 10 = 1,000,003,590. An expirationTime of 900,000,000
                    // is above it and is kept unchanged.
                    if (keyId != null && psshKid != null) {
                        // A small expiration value is shifted by the current time in seconds
                        val limit: Long = if (drmResult.expirationTime < System.currentTimeMillis() / 2000) {
                            (drmResult.expirationTime + System.currentTimeMillis() / 1000) - 10
                        } else {
                            drmResult.expirationTime
                        }
                        viewModel.insertDrmLicense(
                            DrmPersistentLicense(psshKid, keyId, limit)
                        )
                    }
                }
            }
            SPlog.d("DRM", "playerState: $playerState, errorMessage:$errorMessage, tracksMap:$tracksMap")
            viewModel.refreshMediaModel(playerState, errorMessage, tracksMap)
        }
    }

    /**
     * Fingerprint callbacks are posted to the UI thread before they touch the view. If the
     * fragment has no activity, the callback is dropped.
     */
    private val fingerPrintListener = object : FingerPrintListener {
        override fun onShow(fingerPrint: FingerPrint) {
            activity?.runOnUiThread {
                tordanorVideo?.showFingerPrint(fingerPrint)
            }
        }

        override fun onHide(fingerPrint: FingerPrint) {
            activity?.runOnUiThread {
                tordanorVideo?.showFingerPrint(fingerPrint)
            }
        }
    }

    /**
     * Connection to TordanorMediaService. On connect it attaches the player that the service owns,
     * rather than one built by this fragment.
     */
    private val serviceConnection = object : ServiceConnection {
        private var service: TordanorMediaService.TordanorMediaServiceBinder? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // When the activity's string form contains "single" (case-insensitive) and the PiP
            // activity is running, nothing is attached. This early return also skips the canCreate
            // reset below.
            if (activity?.toString()?.contains("single", true) == true && AppConfigProvider.config.isPipActivityRunning) {
                return
            }
            if (canCreate) {
                // The cast throws if the binder comes from a different service.
                val binder = service as TordanorMediaService.TordanorMediaServiceBinder
                val exoPlayer = binder.exoPlayerInstance

                addTordanorVideo(exoPlayer, container)
                initTordanorVideo()

                // The presenters are handed to the service only after the view is attached and
                // initialised. The playlist presenter must therefore have been supplied before
                // this point.
                binder.setPresenter(viewModel.mediaPresenter, mediaServicePlayListPresenter)
                this@StbMediaFragment.normalizeMuteOption()

                this.service = binder
            }
            // Resetting here means a false value from forceRecreatePlayer suppresses only this one
            // connection.
            canCreate = true
        }

        // Android calls this when the connection is lost, not on unbindService. The stored
        // binder's observer is removed and the binder is forgotten.
        override fun onServiceDisconnected(name: ComponentName?) {
            service?.removeMediaModelObserver()
            service = null
        }
    }

    /**
     * Connection to the now-playing card service. It is bound in onStart and unbound in onDestroy,
     * and only on TV boxes.
     */
    private val nowPlayingCardService = object : ServiceConnection {
        private var service: NowPlayingCardService.NowPlayingCardServiceBinder? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Only the presenters are passed here; this service does not attach a player.
            val binder = service as NowPlayingCardService.NowPlayingCardServiceBinder

            binder.setPresenter(viewModel.mediaPresenter, mediaServicePlayListPresenter)

            this.service = binder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service?.removeMediaModelObserver()
            service = null
        }
    }

    override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.NO_NAVIGATION

    /**
     * Key events are swallowed by an empty handler. The method also registers fingerPrintListener,
     * so fingerprint overlays reach the player only after this has run.
     */
    override fun provideOutSideEventManager() {
        outSideEventManager = object : OutSideEventManager {
            override fun getCurrentNavItemFromFragment(): NavigationItems {
                return getFragmentNavigationItemIdentification()
            }

            override fun onKeyEvent(event: KeyEvent, keyCode: Int) {}
        }
        router?.outSideEventListener = outSideEventManager
        fingerPrintManager?.setFingerPrintListener(fingerPrintListener)

    }

    override fun provideViewModel(): StbMediaViewModel {
        return ViewModelProvider(this@StbMediaFragment, viewModelFactory).get(StbMediaViewModel::class.java)
    }

    override fun provideLayoutId(): Int {
        return R.layout.stb_media_fragment
    }

    /**
     * Read whenever either service connects. Supply it before onStart to have it reach the
     * service.
     */
    fun provideMediaServicePlayListPresenter(mediaServicePlayListPresenter: MediaListPresenter?) {
        this.mediaServicePlayListPresenter = mediaServicePlayListPresenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast chain throws unless the application is AppTordanor and its media component
        // provides the STB subcomponent. Injection must finish before any injected field is used.
        val component = ((activity?.application as AppTordanor).subComponents.getMediaComponent() as MediaSubcomponent)
            .provideStbComponent() as StbMediaFragmentSubcomponent
        component.inject(this@StbMediaFragment)
        // With the service player, the service is started with ACTION_INIT, so it exists apart
        // from the binding made in onStart.
        if (!AppConfigProvider.config.isDefaultPlayerUsed) {
            val serviceIntent = createIntentForServiceInit()
            activity?.startService(serviceIntent)
        }
    }

    fun getLastPlayerAction() = viewModel.mediaPresenter.getLastPlayerAction()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // True on a first creation and false after a restore. It is only logged.
        isSaveInstanceStateNull = savedInstanceState == null

        container = view.findViewById(R.id.tordanor_video_container)

        if (AppConfigProvider.config.isDefaultPlayerUsed) {
            // Comparing with != false is also true when the activity is null. So a default player
            // is built when the activity is null, when its name contains "single", or when the PiP
            // activity is running.
            if (activity?.toString()?.contains("single", true) != false || AppConfigProvider.config.isPipActivityRunning) {
                addTordanorVideo(player = null, viewGroup = container)
                initTordanorVideo()
            }
        }

        // Lets the presenter poll the playback position. Without a player it reports (0, 0). With
        // a player at 12,000 ms of 60,000 ms it reports (12000, 60000).
        viewModel.mediaDataGiver = object : MediaPresenterImpl.MediaDataGiver {
            override fun getCurrentData(): MediaDataCondition {
                return MediaDataCondition((tordanorVideo?.currentPosition?.toLong() ?: 0), tordanorVideo?.duration?.toLong() ?: 0)
            }
        }

        // Translates each presenter command into a player call. Commands not listed here are
        // ignored.
        viewModel.doPlayerActionListener = object : MediaPresenterImpl.DoPlayerAction {
            override fun sendPlayerAction(mediaAction: MediaAction) {
                when (mediaAction.playerAction) {
                    PlayerCommand.START_NEW_URL -> {
                        videoReStarter.removeCallBacks()
                        SPlog.d("NewURL", " MediaAction.PlayerCommand.START_NEW_URL ")

                        // The last subtitle and audio indices chosen for this media id are stored
                        // on the player before playUrl, so it can reselect them once the tracks
                        // load.
                        val lastSelectedSubIndex = viewModel.getLastSelectedSubIndex(mediaAction.mediaId.toString())
                        val lastSelectedAudioIndex = viewModel.getLastSelectedAudioIndex(mediaAction.mediaId.toString())
                        SPlog.d("Subt", " Media getLastSelectedSubIndex  $lastSelectedSubIndex ")
                        tordanorVideo?.saveLastSelectedTracksData(lastSelectedAudioIndex, lastSelectedSubIndex)

                        tordanorVideo?.playUrl(
                            url = mediaAction.url,
                            position = mediaAction.seekToPosition,
                            mediaId = mediaAction.mediaId,
                            mediaStatisticsType = mediaAction.mediaStatisticsType,
                            mediaDrm = mediaAction.drm,
                            playWhenReady = mediaAction.playWhenReady,
                            defaultAudioLanguage = viewModel.defaultAudioLang,
                            defaultTextLanguage = viewModel.defaultSubtitleLang,
                            playerItem = mediaAction.playerItem,
                            analyticsInfo = mediaAction.analyticsInfo
                        )
                    }
                    PlayerCommand.CONTINUE_OLD_URL -> {
                        videoReStarter.removeCallBacks()
                        SPlog.d("NewURL", " MediaAction.PlayerCommand.CONTINUE_OLD_URL ")

                        val lastSelectedSubIndex = viewModel.getLastSelectedSubIndex(mediaAction.mediaId.toString())
                        val lastSelectedAudioIndex = viewModel.getLastSelectedAudioIndex(mediaAction.mediaId.toString())
                        SPlog.d("Subt", " Media getLastSelectedSubIndex  $lastSelectedSubIndex ")
                        tordanorVideo?.saveLastSelectedTracksData(lastSelectedAudioIndex, lastSelectedSubIndex)

                        // The non-null check stops two null urls from counting as the same stream.
                        // Only a matching url resumes playback; anything else starts it over with
                        // playUrl.
                        if (tordanorVideo?.url != null && tordanorVideo?.url == mediaAction.url) {
                            tordanorVideo?.continueVideo(mediaAction.analyticsInfo)
                        } else {
                            tordanorVideo?.playUrl(
                                url = mediaAction.url,
                                position = mediaAction.seekToPosition,
                                mediaId = mediaAction.mediaId,
                                mediaStatisticsType = mediaAction.mediaStatisticsType,
                                mediaDrm = mediaAction.drm,
                                playWhenReady = mediaAction.playWhenReady,
                                defaultAudioLanguage = viewModel.defaultAudioLang,
                                defaultTextLanguage = viewModel.defaultSubtitleLang,
                                playerItem = mediaAction.playerItem,
                                analyticsInfo = mediaAction.analyticsInfo
                            )
                        }
                    }
                    PlayerCommand.PAUSE -> {
                        videoReStarter.removeCallBacks()
                        tordanorVideo?.pauseVideo(mediaAction.analyticsInfo)
                    }
                    PlayerCommand.SEEK_TO_POSITION -> {
                        videoReStarter.removeCallBacks()
                        // A position of -1 means no seek is requested.
                        if (mediaAction.seekToPosition != -1) {
                            tordanorVideo?.seekToPosition(mediaAction.seekToPosition)
                        }
                    }
                    PlayerCommand.STOP -> {
                        videoReStarter.removeCallBacks()
                        SPlog.d("PlayerB", " MediaAction.PlayerCommand.STOP ")
                        tordanorVideo?.stopVideo(mediaAction.analyticsInfo)
                    }
                    PlayerCommand.START_RESTARTER -> {
                        // Unlike the other commands, this one schedules a restart instead of
                        // cancelling it.
                        if (isScreenSaverActive.not()) videoReStarter.restartVideo(mediaAction)
                    }
                    PlayerCommand.HIDE_DEBUG_VIEW -> tordanorVideo?.showDebugView(false)
                    PlayerCommand.SHOW_DEBUG_VIEW -> tordanorVideo?.showDebugView(true)
                    // The controls listener is told about the new mute state after the player
                    // changes it.
                    PlayerCommand.MUTE -> {
                        tordanorVideo?.mute()
                        mediaPlayerControlsListener?.muteOptionChanged(true)
                    }
                    PlayerCommand.UNMUTE -> {
                        tordanorVideo?.unMute()
                        mediaPlayerControlsListener?.muteOptionChanged(false)
                    }
                    PlayerCommand.SELECT_AUDIO_TRACK -> {
                        // A null track clears the selection for that type. The uniqueIndex saved
                        // for the current media id is then null too, so no track is restored
                        // later.
                        if (mediaAction.trackAudio != null) {
                            tordanorVideo?.selectTrack(mediaAction.trackAudio)
                        } else {
                            tordanorVideo?.clearTrackSelection(TrackType.AUDIO)
                        }
                        viewModel.saveLastSelectedAudioIndex(tordanorVideo?.mediaId, mediaAction.trackAudio?.uniqueIndex)
                    }
                    PlayerCommand.SELECT_SUBTITLES_TRACK -> {
                        if (mediaAction.trackSubtitles != null) {
                            tordanorVideo?.selectTrack(mediaAction.trackSubtitles)
                        } else {
                            tordanorVideo?.clearTrackSelection(TrackType.TEXT)
                        }

                        val mediaId = tordanorVideo?.mediaId
                        SPlog.d("Subt", " Media saveLastSelectedSubIndex ${mediaAction.trackSubtitles?.uniqueIndex} ")
                        viewModel.saveLastSelectedSubIndex(mediaId, mediaAction.trackSubtitles?.uniqueIndex)
                    }
                    else -> {}
                }
            }
        }

        // The observer is tied to viewLifecycleOwner and forwards every model to the state
        // listener, if one is set.
        val model = viewModel.linkMediaModelLiveData()
        model.observe(viewLifecycleOwner) { mediaModel ->
            SPlog.d("Livedata", " livedata: $mediaModel ")
            when (mediaModel.playerState) {
                PlayerState.ERROR -> {
                }
                PlayerState.IDLE -> {
                }
                else -> {}
            }
            mediaPlayerStateListener?.onMediaPlayerStateChange(mediaModel)
        }

        SPlog.d("Player", "MediaViewModel ${viewModel}")

        viewModel.sendUdpMessage("ping")
    }

    /**
     * Call this after addTordanorVideo, so the restarter and the player hold the current
     * TordanorVideo instance.
     */
    fun initTordanorVideo() {
        videoReStarter.tordanorVideo = tordanorVideo
        // The view model serves as the player's DRM key-set id storage.
        tordanorVideo?.drmKeySetIdStorage = viewModel
        tordanorVideo?.fingerDataStorage = fingerPrintCommonEngine
        SPlog.d("Subt", " initTordanorVideo isSaveInstanceStateNull $isSaveInstanceStateNull subt index }")
        SPlog.d("SeekPlayer", "onViewCreated $tordanorVideo")
    }

    override fun onDestroyView() {
        SPlog.d("Player", "onDestroyView")
        super.onDestroyView()
        viewModel.linkMediaModelLiveData().removeObservers(this)
    }

    /**
     * Handles three cases. With no view yet, it builds one. If the existing view's default-player
     * flag differs from the view model's, it detaches that view and builds a new one. Otherwise it
     * detaches the same view and, for the service player only, sets it up again with the given
     * player. In every case the resulting view is added to viewGroup.
     */
    internal fun addTordanorVideo(player: Exo2Player?, viewGroup: ViewGroup) {
        if (tordanorVideo == null) {
            tordanorVideo = TordanorVideo(requireActivity()).also { video ->
                video.setupPlayer(
                    outsideExoInstance = player,
                    isUseDefault = viewModel.isDeviceDefaultPlayerUsed,
                    drmInfoSetForUsage = viewModel.drmSchemesSetForUsage,
                    defAudioLang = viewModel.defaultAudioLang,
                    defTextLang = viewModel.defaultSubtitleLang,
                    npawEnable = viewModel.isNPAWEnable
                )
            }
            tordanorVideo?.mediaListener = mediaListener
        } else {
            if (tordanorVideo?.isDefaultPlayerUsed != viewModel.isDeviceDefaultPlayerUsed) {
                (tordanorVideo?.parent as ViewGroup).removeView(tordanorVideo)
                tordanorVideo = TordanorVideo(requireActivity()).also { video ->
                    video.setupPlayer(
                        outsideExoInstance = player,
                        isUseDefault = viewModel.isDeviceDefaultPlayerUsed,
                        drmInfoSetForUsage = viewModel.drmSchemesSetForUsage,
                        defAudioLang = viewModel.defaultAudioLang,
                        defTextLang = viewModel.defaultSubtitleLang,
                        npawEnable = viewModel.isNPAWEnable
                    )
                }
                tordanorVideo?.mediaListener = mediaListener
            } else {
                (tordanorVideo?.parent as ViewGroup).removeView(tordanorVideo)
                // With the default player, the existing view keeps its current setup and is only
                // re-added.
                if (AppConfigProvider.config.isDefaultPlayerUsed.not()) {
                    tordanorVideo?.setupPlayer(
                        outsideExoInstance = player,
                        isUseDefault = viewModel.isDeviceDefaultPlayerUsed,
                        drmInfoSetForUsage = viewModel.drmSchemesSetForUsage,
                        defAudioLang = viewModel.defaultAudioLang,
                        defTextLang = viewModel.defaultSubtitleLang,
                        npawEnable = viewModel.isNPAWEnable
                    )
                    tordanorVideo?.mediaListener = mediaListener
                }
            }
        }

        // The view must have no parent before it is added, which is why every branch above
        // detaches it first.
        viewGroup.addView(tordanorVideo)
    }

    fun getController(): MediaExternalPresenter = viewModel.mediaController

    fun isMute(): Boolean = viewModel.isMuted

    fun setMediaPlayerStateListener(mediaPlayerStateListener: MediaPlayerStateListener?) {
        this.mediaPlayerStateListener = mediaPlayerStateListener
    }

    fun setMediaPlayerControlListener(mediaPlayerControlsListener: MediaPlayerControlsListener) {
        this.mediaPlayerControlsListener = mediaPlayerControlsListener
    }

    /**
     * This has no effect until a player view exists.
     */
    fun setQADebugListener(qaDebugMediaEventListener: QADebugMediaEventListener) {
        tordanorVideo?.setQADebugListener(qaDebugMediaEventListener)
    }

    /**
     * The same ACTION_INIT intent is used for starting the service and for binding to it.
     */
    private fun createIntentForServiceInit() = Intent(activity?.applicationContext, TordanorMediaService::class.java).apply {
        action = TordanorMediaService.ACTION_INIT
    }

    override fun onStart() {
        super.onStart()

        // The now-playing card service is bound on TV boxes whichever player type is used.
        if (AppConfigProvider.config.isTvBox) {
            bindNowPlayingCardService()
        }

        val serviceIntent = createIntentForServiceInit()
        if (AppConfigProvider.config.isDefaultPlayerUsed.not()) {
            // The result stays false when there is no activity or the bind fails, so onStop will
            // not unbind.
            mIsBound = activity?.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) ?: false
        }
    }

    override fun onStop() {
        super.onStop()
        // The player keeps running when background mode is on and either the current item is not
        // locked or PiP is running. In every other case it is released.
        if (AppConfigProvider.config.isPlayingInBgModeOn && ((viewModel.mediaPresenter.getCurrentPlayerItem()?.isLocked == true).not() || AppConfigProvider.config.isPipActivityRunning)
        ) {
        } else {
            tordanorVideo?.releasePlayer()
        }

        if (AppConfigProvider.config.isDefaultPlayerUsed.not()) {
            if (mIsBound) {
                mIsBound = false
                activity?.unbindService(serviceConnection)
            }
            // After unbinding, the service is started again so it outlives the binding. This
            // happens only in background mode, for an unlocked item, with a ready player, and
            // while PiP is not running.
            if (AppConfigProvider.config.isPlayingInBgModeOn) {
                if ((viewModel.mediaPresenter.getCurrentPlayerItem()?.isLocked == true).not()) {
                    if ((tordanorVideo?.isReady == true) && (AppConfigProvider.config.isPipActivityRunning.not())
                    ) {
                        val serviceIntent = createIntentForServiceInit()
                        activity?.startService(serviceIntent)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SPlog.d("Player", "OnDestroy")
        (parentFragment as? StbBaseMvvmFragment<*>)?.getFragmentNavigationItemIdentification()
        router?.getCurrentNavItem()
        // Clearing the reference makes the next addTordanorVideo build a new view instead of
        // reusing this one.
        tordanorVideo = null

        // Matches the bind made in onStart on TV boxes.
        if (AppConfigProvider.config.isTvBox) {
            unbindNowPlayingCardService()
        }
    }

    /**
     * The order matters here. onStop unbinds, and onDestroy clears tordanorVideo and unbinds the
     * now-playing card. onStart then rebinds both services, so the next connection builds a fresh
     * player, unless canCreate is false.
     */
    fun forceRecreatePlayer(canCreate: Boolean) {
        // The player is released before onStop, so it stops even when background-mode rules would
        // otherwise keep it.
        tordanorVideo?.releasePlayer()
        onStop()
        onDestroy()
        // requireView throws if the fragment has no view. The container is looked up again so the
        // next connection attaches to the current layout.
        container = requireView().findViewById<FrameLayout>(R.id.tordanor_video_container)
        // Set after onStop and onDestroy and before onStart, so the coming service connection
        // reads the value the caller passed.
        this.canCreate = canCreate
        onStart()
    }

    fun clearTrackSelectionValues() {
        tordanorVideo?.clearTrackSelectionValues()
    }

    /**
     * Applies the view model's stored mute state to a newly attached service player. This is done
     * only on TV boxes that do not use the default player.
     */
    internal fun normalizeMuteOption() {
        if (AppConfigProvider.config.isTvBox && AppConfigProvider.config.isDefaultPlayerUsed.not()) {
            if (viewModel.isMuted) {
                SPlog.d("TordanorMediaService", " normalizeMuteOption mute ")
                tordanorVideo?.mute()
            } else {
                SPlog.d("TordanorMediaService", " normalizeMuteOption unmute ")
                tordanorVideo?.unMute()
            }
        }
    }

    fun setIsPipMode(isPip: Boolean) {
        viewModel.setIsPipMode(isPip)
    }

    fun setPlayerType(playerType: String) {
        viewModel.playerType = playerType
    }

    fun saveLatestPosition(position: Long) {
        viewModel.saveLatestPosition(position)
    }

    /**
     * The result of bindService is not tracked here. onDestroy unbinds on the same TV-box
     * condition.
     */
    private fun bindNowPlayingCardService(){
        activity?.bindService(
            Intent(requireContext(), NowPlayingCardService::class.java),
            nowPlayingCardService,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun unbindNowPlayingCardService(){
        activity?.unbindService(nowPlayingCardService)
    }

    companion object {
        /**
         * Tag for finding this fragment in a fragment manager.
         */
        const val FRAGMENT_TAG = "MEDIA_STB"
    }
}
