/*
 * Wraps one lazily built ExoPlayer for the media UI and turns its callbacks into
 * MediaModel.PlayerState updates for a MediaListener, plus analytics and QA debug messages.
 * Callers set the listener, views, DRM schemes and language preferences first, then call
 * playNewVideo. playNewVideo rewrites the URL and picks a DRM scheme, then either prepares a
 * MediaItem at once or hands a DASH Widevine licence to WidevineDownloadTracker, whose callback
 * prepares it later. Player.Listener reports state, re-applies the user's saved audio and subtitle
 * choices each time playback reaches READY, and re-prepares at most once per error. A 7-second
 * timer started by each prepare sends the analytics start event, and only after that are play and
 * stop events sent.
 */
package com.tordanor.media_ui.players.exo

import android.content.Context
import android.graphics.Color
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter
import com.npaw.youbora.lib6.plugin.Plugin
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmEntity
import com.tordanor.android.base_core.domain.DrmList
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.analytics.AnalyticsType
import com.tordanor.android.base_core.domain.analytics.PlayerAnalyticsInfo
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.domain.tv_core.UrlUtils
import com.tordanor.android.base_core.qa.QADebugMediaEventListener
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_core.utils.youbora.YouboraConfigManager
import com.tordanor.media_core.DrmScheme
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.R
import com.tordanor.media_ui.players.DrmKeySetIdStorage
import com.tordanor.media_ui.players.DrmResult
import com.tordanor.media_ui.players.MediaListener

import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * One instance holds at most one ExoPlayer at a time: it is built by the first playNewVideo,
 * dropped by release and built again by the next playNewVideo. showFullExoplayerLog attaches the
 * verbose analyticsListener. showDebugViews needs a debug text view from setupDebugViews or
 * setExoPlayerView before the first playNewVideo, because initializePlayer unwraps it with !!.
 * isNpawEnable decides whether the Youbora plugin is fetched and given an adapter.
 */
class Exo2Player(
    private val context: Context,
    private val showFullExoplayerLog: Boolean = false,
    private val showDebugViews: Boolean = false,
    isNpawEnable: Boolean,
) {

    /**
     * Only grows through useDrmSchemes and is never cleared; playNewVideo tests it in the fixed
     * order MARLIN, WIDEVINE, PLAYREADY.
     */
    private val drmSchemesSet: HashSet<DrmScheme> = hashSetOf()

    /**
     * Copied into the player on every initializePlayer call, so it takes effect with the next
     * playNewVideo.
     */
    private var playWhenReady: Boolean = false
    /**
     * Null until the first initializePlayer and again after release; most public methods then do
     * nothing.
     */
    private var player: ExoPlayer? = null
    private var renderersFactory: RenderersFactory? = null
    private var loadControl: LoadControl? = null
    /**
     * Kept so doTracksSelection can rewrite parameters later; it unwraps this with !!, so it needs
     * initializePlayer to have run.
     */
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Set first thing in playNewVideo; the licence download callback compares against it to drop
     * results for an item that is no longer playing.
     */
    private var currentMediaId: Int? = null
    private var mediaListener: MediaListener? = null
    /**
     * The value "OFF" disables audio in createTrackSelector and "OFF" in prefSubtitlesLang
     * disables text; any other value, null included, becomes the preferred language.
     */
    private var prefAudioLang: String? = null
    private var prefSubtitlesLang: String? = null
    /**
     * Rebuilt on every onTracksChanged and cleared by playNewVideo, so doTracksSelection does
     * nothing until the new item's tracks arrive.
     */
    private var trackTypeListHashMap: HashMap<TrackType, List<Track>>? = null

    private var playerView: PlayerView? = null
    private var debugTextView: AppCompatTextView? = null
    private var debugViewHelper: DebugTextViewHelper? = null

    private var eventDispatcher: DrmSessionEventListener.EventDispatcher = DrmSessionEventListener.EventDispatcher()
    /**
     * For rewind items prepare stores the start position here instead of seeking;
     * onTimelineChanged applies it once and clears it.
     */
    private var initialCrutchSeekValue: Long? = null
    private var drmKeySetIdStorage: DrmKeySetIdStorage? = null

    private var analyticsInfo: PlayerAnalyticsInfo? = null
    private var npawEnable: Boolean = false
    private var qaDebugMediaEventListener: QADebugMediaEventListener? = null

    /**
     * Blocks play/pause analytics events until the initial start event has been sent
     */
    private var isInitialAnalyticsEventNeeded = true

    /**
     * getUniqueIndex of the audio track the user chose; it stays across items until cleared, and
     * doTracksSelection re-applies it on every READY.
     */
    private var lastAudioSelectedIndex: String? = null
    private var lastSubtitleSelectedIndex: String? = null
    /**
     * Set from each licence result and reset per new video, so an expired-licence error removes
     * only the current item's licence.
     */
    private var lastDrmPsshKId: String? = null

    /**
     * Set by an error's re-prepare until the player is ready again or a new item is prepared, so an
     * error that lasts is re-prepared once, not again and again.
     */
    private var isRePreparedAfterError = false

    /**
     * Built in the init block and installed as the player's media source factory; playNewVideo
     * switches its mode per item before preparing.
     */
    private var tordanorDataSourceFactory: TordanorDataSourceFactory
    private var httpDataSourceFactory: HttpDataSource.Factory? = null
    /**
     * Accept-all manager installed as the process-wide default CookieHandler by the init block;
     * the OkHttp client in buildHttpDataSourceFactory has its own separate manager.
     */
    private var DEFAULT_COOKIE_MANAGER = CookieManager()
    private var widevineDownloadTracker: WidevineDownloadTracker? = null

    /**
     * Receives licence download results from WidevineDownloadTracker; it is the only place where a
     * DASH Widevine item gets prepared.
     */
    private val drmDownloadListener: WidevineDownloadTracker.DownloadListener = object : WidevineDownloadTracker.DownloadListener {
        override fun onDownLoaded(
            startPosition: Long?,
            mediaItem: MediaItem?,
            licenseResult: DrmResult,
            mediaId: Int?
        ) {
            if (currentMediaId != mediaId) {
                // result belongs to a media item that is no longer current
                return
            }
            SPlog.d("DRM", " onDownLoaded mediaItem ${mediaItem?.mediaId} licenseResult ${licenseResult.drmPsshKid}")
            // Kept so that a later ERROR_CODE_DRM_LICENSE_EXPIRED error can remove this licence.
            lastDrmPsshKId = licenseResult.drmPsshKid
            licenseResult.e?.printStackTrace()
            // A null item prepares nothing, but the licence result is still reported to the
            // listener below.
            mediaItem?.let { prepare(it, startPosition) }
            // Reaches the listener only while the player has a known playback state; otherwise
            // refreshModel drops the result.
            refreshModel(licenseResult)
        }
    }

    /**
     * Replaced on each prepare; when it fires, timerFinishedEvent sends the analytics start event.
     */
    private var timer: AppCountDownTimer? = null
    private var youboraPlugin: Plugin? = null

    /**
     * Runs first in the init block because the data source factory it builds is needed there by
     * TordanorDataSourceFactory and WidevineDownloadTracker.
     */
    private fun init(context: Context) {
        SPlog.d("PlayerActivity", "init: ")
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

        httpDataSourceFactory = buildHttpDataSourceFactory(bandwidthMeter, context)

        // Only the plugin is fetched here; its adapter is attached in initializePlayer once the
        // player exists.
        if (npawEnable) {
            youboraPlugin = YouboraConfigManager.getYouboraPlugin()
        }
    }

    /**
     * The first call builds the player, its renderers, track selector and load control; later
     * calls only re-apply the language parameters and playWhenReady to the existing player. It
     * returns true on every path.
     */
    private fun initializePlayer(): Boolean {
        SPlog.d("Subt", "initializePlayer: $player")
        if (player == null) {
            renderersFactory = DefaultRenderersFactory(context.applicationContext)

            trackSelector = DefaultTrackSelector(context)
            // The starting parameters come from the language preferences set through
            // setExoPlayerDefaultParams.
            trackSelector!!.setParameters(createTrackSelector(prefAudioLang, prefSubtitlesLang))

            val builder = DefaultLoadControl.Builder()
            builder.setBufferDurationsMs(
                DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            )
            loadControl = builder.build()

            // Every MediaItem goes through tordanorDataSourceFactory, so its mode set in
            // playNewVideo applies to the item that is prepared next.
            player = ExoPlayer.Builder(context, renderersFactory!!)
                .setMediaSourceFactory(tordanorDataSourceFactory)
                .setTrackSelector(trackSelector!!)
                .setLoadControl(loadControl!!)
                .build()

            // Builds a copy of the player's current selection parameters and sets it back
            // unchanged.
            val parameters: TrackSelectionParameters? = player!!.trackSelectionParameters.buildUpon().build()
            if (parameters != null) player?.trackSelectionParameters = parameters

            // listener drives all state reporting; the verbose analytics listener is added only
            // with showFullExoplayerLog, the EventLogger always.
            player?.addListener(listener)
            if (showFullExoplayerLog) player!!.addAnalyticsListener(analyticsListener)
            player?.addAnalyticsListener(EventLogger(trackSelector))
            // default audio attributes with audio focus handling enabled
            player?.setAudioAttributes(AudioAttributes.DEFAULT, true)
            // playWhenReady must be set before prepare so the item starts or waits as the caller
            // asked.
            player!!.playWhenReady = playWhenReady
            playerView?.setPlayer(player)
            // Before Android P the video SurfaceView holder gets a callback whose methods do
            // nothing, and every call of this method also resizes the holder from its layout
            // below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                val centerLayout = playerView?.videoSurfaceView
                if (centerLayout is SurfaceView) {
                    centerLayout.holder?.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {}
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                        override fun surfaceDestroyed(holder: SurfaceHolder) {}
                    })
                }
            }

            if (showDebugViews) {
                // debugTextView must have been set by now, or the !! throws.
                debugViewHelper = DebugTextViewHelper(player!!, debugTextView!!)
                debugViewHelper!!.start()
            }

            if (npawEnable) {
                // Links the Youbora plugin to this player; a new adapter is made each time the
                // player is rebuilt after release.
                val exoPlayer2Adapter = Exoplayer2Adapter(player!!)
                youboraPlugin?.adapter = exoPlayer2Adapter
            }
        } else {
            SPlog.i("Subt", " selected subt $lastSubtitleSelectedIndex ")
            // Replaces the selector parameters as a whole, which drops overrides set by
            // doTracksSelection; the READY handler puts the saved choices back.
            player?.trackSelector?.parameters = createTrackSelector(prefAudioLang, prefSubtitlesLang)
            player!!.playWhenReady = playWhenReady
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            (playerView?.videoSurfaceView as? SurfaceView)?.apply {
                // Makes the surface follow the view's layout size on versions before Android P.
                holder?.setSizeFromLayout()
            }
        }
        return true
    }

    /**
     * Builds selector parameters from the language preferences. The "OFF" checks read the fields,
     * while the languages passed to the builder are the arguments; both callers pass the same
     * fields. Example: prefAudioLang "en" and prefSubtitlesLang "OFF" give preferred audio "en"
     * and text in the disabled types. Tunnelling is always off and switching between video MIME
     * types during adaptation is allowed.
     */
    private fun createTrackSelector(audioLang: String?, subtitlesLang: String?): DefaultTrackSelector.Parameters {
        val builder = DefaultTrackSelector.ParametersBuilder(context)

        val disabledTrackTypes: MutableSet<Int> = mutableSetOf()

        if (prefAudioLang != "OFF") {
            builder.setPreferredAudioLanguage(audioLang)
        } else {
            // Audio "OFF" calls setRendererDisabled with C.TRACK_TYPE_AUDIO as its argument.
            builder.setRendererDisabled(C.TRACK_TYPE_AUDIO, true)
        }

        if (prefSubtitlesLang != "OFF") {
            builder.setPreferredTextLanguage(subtitlesLang)
        } else {
            disabledTrackTypes.add(C.TRACK_TYPE_TEXT)
        }

        // The disabled types set here hold only text when subtitles are "OFF" and are empty
        // otherwise.
        val parameters = builder.setDisabledTrackTypes(disabledTrackTypes)
            .setTunnelingEnabled(false)
            .setAllowVideoMixedMimeTypeAdaptiveness(true)
            .build()

        // Logs the selector's old languages next to the new audio languages.
        SPlog.d(
            "Track",
            " createTrackSelector ${trackSelector?.parameters?.preferredTextLanguages} ${trackSelector?.parameters?.preferredAudioLanguages} ${parameters.preferredAudioLanguages} "
        )

        return parameters
    }

    /* setup debugViews (optional) */
    fun setupDebugViews(debugView: AppCompatTextView?) {
        debugTextView = debugView
    }

    /**
     * Attaches whatever player exists now, possibly null; initializePlayer attaches the player it
     * builds to this view later.
     */
    fun setExoPlayerView(playerView: PlayerView, debugView: AppCompatTextView?) {
        this.playerView = playerView
        playerView.player = player
        debugTextView = debugView
    }

    /**
     * Needed before a DASH Widevine item plays, since downloadDashLicense unwraps it with !!.
     */
    fun setDrmKeySetIdStorage(keySetIdStorage: DrmKeySetIdStorage) {
        drmKeySetIdStorage = keySetIdStorage
    }

    /**
     * Pushes the current state to the listener again, with the same analytics events that a real
     * state change would send.
     */
    fun refreshPlayerState() {
        val playbackState = player?.playbackState
        SPlog.d("SeekPlayer", " refreshPlayerState $playbackState")
        if (playbackState != null) {
            // Only a true playWhenReady on an existing player counts as true here.
            refreshMediaListenersMethod(player?.playWhenReady == true, playbackState, mediaListener)
        }
    }

    /**
     * Runs after the properties declared above it but before those below, so initializePlayer must
     * not be called from here: listener, analyticsListener and timerFinishedEvent would still be
     * null.
     */
    init {
        npawEnable = isNpawEnable
        init(context)
        tordanorDataSourceFactory = TordanorDataSourceFactory(context, httpDataSourceFactory)
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        // httpDataSourceFactory was set by init just above, which is why the !! holds.
        widevineDownloadTracker = WidevineDownloadTracker(httpDataSourceFactory!!, drmDownloadListener)
        // Each new instance has its own manager, so it replaces a default installed by an earlier
        // instance.
        if (CookieHandler.getDefault() !== DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER)
        }
    }

    /**
     * Runs when the 7000 ms timer started by prepare ends. An itemId of "-1", no analytics info or
     * no current item send nothing. The start event records success as no player error; with no
     * error errorText becomes the string "null".
     */
    private val timerFinishedEvent: () -> Unit = {
        val mediaItem = player?.currentMediaItem
        val analyticsInfo = analyticsInfo
        if (mediaItem != null && analyticsInfo != null && analyticsInfo.itemId != "-1") {
            AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                AnalyticsEvent.PlayerStart(
                    itemId = analyticsInfo.itemId,
                    contentUrl = analyticsInfo.contentUrl ?: "",
                    itemName = analyticsInfo.itemName,
                    playerType = "",
                    contentType = analyticsInfo.contentType,
                    openedFrom = analyticsInfo.contentOpenFrom,
                    isSucceed = player?.playerError == null,
                    errorText = player?.playerError?.errorCode.toString()
                )
            )
            // After a failed start analyticsInfo is dropped, so no play or stop events follow for
            // this item; a good start unblocks them and sends a play event shifted back 7 seconds.
            if (player?.playerError != null) {
                this.analyticsInfo = null
            } else {
                isInitialAnalyticsEventNeeded = false
                formPlayPauseAnalyticEvent(AnalyticsType.PlayerPlay, withTimeShift = true, analyticsInfo)
            }
        }
    }

    /**
     * Main player callbacks: they map ExoPlayer state to the listener, keep the track map current
     * and choose how to recover from errors.
     */
    private val listener: Player.Listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            SPlog.d("Exo2Pl onTimelineChanged", "")
            // Applies the stored start offset once, and only after the timeline has a non-zero
            // position; 0 and -1 mean no seek. For a rewind item seekToPosition adds it to the
            // current position: stored 30000 at position 3600000 seeks to 3630000.
            if (initialCrutchSeekValue != null && initialCrutchSeekValue != 0L && initialCrutchSeekValue != -1L && (player?.currentPosition ?: 0L) != 0L) {
                val longPosition = initialCrutchSeekValue
                // Cleared before seeking so later timeline changes do not seek again.
                initialCrutchSeekValue = null
                this@Exo2Player.seekToPosition(longPosition ?: 0L)
            }
            // Format and codec details go to the QA listener only.
            if (player?.videoFormat != null) {
                qaDebugMediaEventListener?.onDebugMediaEvent(">Video Format: ${player?.videoFormat}")
            }
            if (player?.videoFormat?.codecs != null) {
                qaDebugMediaEventListener?.onDebugMediaEvent(">Video Codec: ${player?.videoFormat?.codecs}")
            }
            if (player?.audioFormat != null) {
                qaDebugMediaEventListener?.onDebugMediaEvent(">Audio Codec: ${player?.audioFormat}")
            }
        }

        // The map is rebuilt before it is pushed, so doTracksSelection and selectTrack see the new
        // groups; an unknown state skips the push but the map is still kept.
        override fun onTracksChanged(tracksInfo: Tracks) {
            trackTypeListHashMap = buildTrackMap(tracksInfo)
            mediaListener?.refreshMediaModel(convertToDomainState(player?.playbackState) ?: return, null, trackTypeListHashMap)
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            SPlog.d("Exo2Pl onLoadingChanged", "")
        }

        // Uses the older two-argument callback, so it fires on playWhenReady changes as well as
        // state changes.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            SPlog.d("Exo2Pl onPlayerStateChanged: ", playbackState.toString())
            val stateString = when (playbackState) {
                ExoPlayer.STATE_IDLE -> "STATE_IDLE"
                ExoPlayer.STATE_BUFFERING -> "STATE_BUFFERING"
                ExoPlayer.STATE_READY -> "STATE_READY"
                ExoPlayer.STATE_ENDED -> "STATE_ENDED"
                else -> ""
            }
            qaDebugMediaEventListener?.onDebugMediaEvent("STATE_CHANGED -> $stateString")

            refreshMediaListenersMethod(playWhenReady, playbackState, mediaListener)
            // READY ends the error re-prepare window and re-applies the saved track choices
            // against the tracks now loaded.
            if (playbackState == Player.STATE_READY) {
                isRePreparedAfterError = false
                SPlog.d("Exo", " refreshTracksSelection() $playbackState")
                doTracksSelection()
            }
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            SPlog.d("Exo2Pl onShuffleModeEnabledChanged", "")
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            // empty method
        }

        // Recovery depends on the error code: behind the live window it seeks to the default
        // position and re-prepares; a bad HTTP status reports ERROR and re-prepares; an expired
        // licence is removed and the item re-prepared without its key set id; the DRM codes in
        // isDeepDrmError go to Crashlytics and end as DRM_ERROR with no retry; anything else
        // reports ERROR and re-prepares only if the player went idle. rePrepare acts at most once
        // until READY or a new prepare.
        override fun onPlayerError(error: PlaybackException) {
            SPlog.e("ExoPlayer", " player error ${error.stackTrace}")
            if (npawEnable) youboraPlugin?.fireError(error.errorCode.toString(), error.message, error.toString())
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                SPlog.d("DRM", "isBehindLiveWindow")
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "ExoPlayer Error --->  ${error.errorCodeName} \n ${error.errorCode} \n ${error.message}" +
                            " \n ${error.cause} \n ${error.localizedMessage}", Color.RED
                )
                // Moves to the live edge first so the re-prepare does not fall behind the window
                // again.
                player?.seekToDefaultPosition()
                rePrepare()
            } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                SPlog.d("DRM", "isBehindLiveWindow")
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "DRM Error ---> ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n ${error.cause} \n ${error.localizedMessage}",
                    Color.RED
                )
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR)
                rePrepare()
            } else if (PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED == error.errorCode) {
                SPlog.d("DRM", "isStoredLicenseError")
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "DRM Error ---> isStoredLicenseError ${QAUtils.shuffleQaString(lastDrmPsshKId)} $" +
                            "${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                            "${error.cause} \n ${error.localizedMessage} ", Color.RED
                )
                // Sends a DrmResult for the last licence kid to the listener; nothing is sent when
                // no kid is known.
                removeDrmLicense(lastDrmPsshKId)
                // The item is prepared again without the expired licence's key set id.
                player?.currentMediaItem?.let { item ->
                    val drmConfiguration = item.localConfiguration?.drmConfiguration?.buildUpon()?.setKeySetId(null)?.build()
                    // Passing false keeps the current position, so the re-prepare resumes where
                    // playback failed.
                    player?.setMediaItem(item.buildUpon().setDrmConfiguration(drmConfiguration).build(), false)
                }
                rePrepare()
            } else if (isDeepDrmError(error)) {
                // These DRM errors are not retried; they are recorded and shown as DRM_ERROR.
                FirebaseCrashlytics.getInstance().recordException(error)
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "DRM Error ---> ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                            "${error.cause} \n ${error.localizedMessage}", Color.RED
                )
                SPlog.d("DRM", "isDrmError")
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.DRM_ERROR, null)
            } else {
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR, null)
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "ERROR ---> ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                            "${error.cause} \n ${error.localizedMessage}", Color.RED
                )

                // Logs the message through the QA crash logger with the app's exception format
                // string.
                QAUtils.CrashLoggerUtils.log(context.resources.getString(R.string.exceprion_text, "", error.message))
                // Re-prepares only when the error left the player idle.
                if (player?.playbackState == Player.STATE_IDLE) {
                    rePrepare()
                }
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            SPlog.d("Exo2Pl onPositionDiscontinuity", "")
        }

        fun onSeekProcessed() {
            SPlog.d("Exo2Pl onPlaybackParametersChanged", "")
        }

        // True for seven DRM codes; an expired licence is not among them, as it has its own branch
        // above.
        private fun isDeepDrmError(e: PlaybackException): Boolean {
            return e.errorCode == PlaybackException.ERROR_CODE_DRM_UNSPECIFIED
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION
        }

        // True only when the cause is a MediaCodec.CryptoException and the current item has a
        // stored key set id; only non-ExoPlaybackException errors and renderer errors are
        // inspected, and any exception while checking gives false.
        private fun isStoredLicenseError(e: PlaybackException): Boolean {
            var isStoredLicense = false

            val isPlaybackException = e as? ExoPlaybackException
            if (isPlaybackException == null || isPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
                try {
                    if (e.cause is MediaCodec.CryptoException) {
                        if (player?.currentMediaItem?.localConfiguration?.drmConfiguration?.keySetId != null) {
                            Log.d("DRM", " isStoredLicense = true ")
                            isStoredLicense = true
                        } else {
                            Log.d("DRM", " isStoredLicense = false ")
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            return isStoredLicense
        }
    }

    /**
     * Added only when showFullExoplayerLog is true; its methods only log to SPlog and the QA
     * listener and change no player state.
     */
    private val analyticsListener: AnalyticsListener = object : AnalyticsListener {

        // Logs where the load sits in the timeline, the load task and URI, and the loaded track
        // format.
        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onLoadCompleted")
            SPlog.d("Exo2PlayerLog ", "onLoadCompleted")
            SPlog.d("Exo2PlayerLog mediaLoadData", "\n windowIndex ${eventTime.windowIndex}" + "\n mediaPeriodId ${eventTime.mediaPeriodId} ")
            SPlog.d(
                "Exo2PlayerLog loadEventInfo",
                "\n loadTaskId ${loadEventInfo.loadTaskId}" +
                        "\n dataSpec.customData ${loadEventInfo.dataSpec.customData}" +
                        " \n uri ${loadEventInfo.uri}"
            )

            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n codecs ${mediaLoadData.trackFormat?.codecs}" +
                        "\n sampleMimeType ${mediaLoadData.trackFormat?.sampleMimeType}" +
                        " \n containerMimeType ${mediaLoadData.trackFormat?.containerMimeType}"
            )
        }

        // The try keeps a failure while building the log text from escaping the callback; the
        // catch sends a shorter QA message.
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            qaDebugMediaEventListener?.onDebugMediaEvent(
                "onPlayerError ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                        "${error.cause} \n ${error.localizedMessage} ",
                Color.RED
            )

            try {
                SPlog.d("Exo2PlayerLog ", "onPlayerError")
                SPlog.d(
                    "Exo2PlayerLog error",
                    "\n stackTrace ${error.stackTrace}" +
                            "\n rendererException.message ${error.message} "
                )
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "Exo2PlayerLog error ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                            "${error.cause} \n ${error.localizedMessage}",
                    Color.RED
                )
            } catch (e: Exception) {
                qaDebugMediaEventListener?.onDebugMediaEvent(
                    "CRUSH ERROR -> ${error.errorCodeName} \n ${error.errorCode} \n ${error.message} \n " +
                            "${error.cause} \n ${error.localizedMessage} ",
                    Color.RED
                )
            }
        }

        // Logs the suppression reason number as the player reports it.
        override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2Player ---> onPlaybackSuppressionReasonChanged $playbackSuppressionReason ")
            SPlog.d("Exo2PlayerLog ", "onPlaybackSuppressionReasonChanged")
            SPlog.d(
                "Exo2PlayerLog playbackSuppressionReason",
                "\n playbackSuppressionReason $playbackSuppressionReason"
            )
        }

        override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
            SPlog.d("Exo2PlayerLog ", "onDrmKeysRestored")
            SPlog.d("Exo2PlayerLog eventTime", "\n eventTime $eventTime")
        }

        fun onDecoderDisabled(
            eventTime: AnalyticsListener.EventTime,
            trackType: Int,
            decoderCounters: DecoderCounters
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDecoderDisabled trackType $trackType")
            SPlog.d("Exo2PlayerLog ", "onDecoderDisabled")
            SPlog.d("Exo2PlayerLog trackType", "\n trackType $trackType")
        }

        fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime, trackType: Int, format: Format) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDecoderInputFormatChanged trackType $trackType")
            SPlog.d("Exo2PlayerLog ", "onDecoderInputFormatChanged")
            SPlog.d("Exo2PlayerLog trackType", "\n trackType $trackType")
        }

        // Shows the new video format's label on the QA overlay in cyan.
        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog format, \n label ${format.label}", Color.CYAN)
            SPlog.d("Exo2PlayerLog ", "onVideoInputFormatChanged")
            SPlog.d("Exo2PlayerLog format", "\n label ${format.label}")
        }

        override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onSurfaceSizeChanged width $width height $height")
            SPlog.d("Exo2PlayerLog ", "onSurfaceSizeChanged")
            SPlog.d("Exo2PlayerLog format", "\n width $width" + " \n height $height ")
        }

        override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onUpstreamDiscarded ")
            SPlog.d("Exo2PlayerLog ", "onUpstreamDiscarded")
            SPlog.d(
                "Exo2PlayerLog trackFormat",
                "\n label ${mediaLoadData.trackFormat?.label}" +
                        " \n trackSelectionData ${mediaLoadData.trackSelectionData} "
            )
        }

        // Logs the decoder name and how long it took to start.
        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializationDurationMs: Long
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onAudioDecoderInitialized decoderName $decoderName ")
            SPlog.d("Exo2PlayerLog ", "onAudioDecoderInitialized")
            SPlog.d("Exo2PlayerLog decoderName", "\n decoderName $decoderName ")
            SPlog.d(
                "Exo2PlayerLog initializationDurationMs",
                "\n decoderName $initializationDurationMs "
            )
        }

        // Logs the same load details as onLoadCompleted for loads that were cancelled.
        override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onLoadCanceled ")
            SPlog.d("Exo2PlayerLog ", "onLoadCanceled")
            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n windowIndex ${eventTime.windowIndex}" +
                        "\n mediaPeriodId ${eventTime.mediaPeriodId} "
            )

            SPlog.d(
                "Exo2PlayerLog loadEventInfo",
                "\n loadTaskId ${loadEventInfo.loadTaskId}" +
                        "\n dataSpec.customData ${loadEventInfo.dataSpec.customData}" +
                        " \n uri ${loadEventInfo.uri}"
            )

            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n codecs ${mediaLoadData.trackFormat?.codecs}" +
                        "\n sampleMimeType ${mediaLoadData.trackFormat?.sampleMimeType}" +
                        " \n containerMimeType ${mediaLoadData.trackFormat?.containerMimeType}"
            )
        }

        fun onDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            trackType: Int,
            decoderName: String,
            initializationDurationMs: Long
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDecoderInitialized decoderName $decoderName")
            SPlog.d("Exo2PlayerLog ", "onDecoderInitialized")
            SPlog.d("Exo2PlayerLog trackType", "\n trackType $trackType")
            SPlog.d("Exo2PlayerLog decoderName", "\n decoderName $decoderName")
            SPlog.d(
                "Exo2PlayerLog initializationDurationMs",
                "\n initializationDurationMs $initializationDurationMs"
            )
        }

        // Reports how many frames were dropped and over how many milliseconds.
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDecoderInitialized droppedFrames $droppedFrames")
            SPlog.d("Exo2PlayerLog ", "onDroppedVideoFrames")
            SPlog.d("Exo2PlayerLog droppedFrames", "\n droppedFrames $droppedFrames")
            SPlog.d("Exo2PlayerLog elapsedMs", "\n elapsedMs $elapsedMs")
        }

        // Logs the buffer size in bytes and milliseconds and the time since it was last fed.
        override fun onAudioUnderrun(
            eventTime: AnalyticsListener.EventTime,
            bufferSize: Int,
            bufferSizeMs: Long,
            elapsedSinceLastFeedMs: Long
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onAudioUnderrun ")
            SPlog.d("Exo2PlayerLog ", "onAudioUnderrun")
            SPlog.d("Exo2PlayerLog bufferSize", "\n bufferSize $bufferSize")
            SPlog.d("Exo2PlayerLog bufferSizeMs", "\n bufferSizeMs $bufferSizeMs")
            SPlog.d(
                "Exo2PlayerLog elapsedSinceLastFeedMs",
                "\n elapsedSinceLastFeedMs $elapsedSinceLastFeedMs"
            )
        }

        // Logs the title of the item being moved to and the reason code.
        override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onMediaItemTransition ")
            SPlog.d("Exo2PlayerLog ", "onMediaItemTransition")
            SPlog.d("Exo2PlayerLog mediaItem", "\n mediaMetadata.title ${mediaItem?.mediaMetadata?.title}")
            SPlog.d("Exo2PlayerLog reason", "\n reason $reason")
        }

        override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onDrmKeysRemoved ")
            SPlog.d("Exo2PlayerLog ", "onDrmKeysRemoved")
            SPlog.d("Exo2PlayerLog eventTime", "\n eventTime $eventTime")
        }

        override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onMetadata ")
            SPlog.d("Exo2PlayerLog ", "onMetadata")
        }

        // Logs the playback speed and pitch.
        override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {
            qaDebugMediaEventListener?.onDebugMediaEvent(
                "Exo2PlayerLog playbackParameters \n pitch ${playbackParameters.pitch}" +
                        "\n speed ${playbackParameters.speed}"
            )
            SPlog.d("Exo2PlayerLog ", "onPlaybackParametersChanged")
            SPlog.d(
                "Exo2PlayerLog playbackParameters",
                "\n pitch ${playbackParameters.pitch}" +
                        "\n speed ${playbackParameters.speed}"
            )
        }

        override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDownstreamFormatChanged ")
            SPlog.d("Exo2PlayerLog ", "onDownstreamFormatChanged")
            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n dataType ${mediaLoadData.dataType}" +
                        "\n trackFormat.label ${mediaLoadData.trackFormat?.label}"
            )
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializationDurationMs: Long
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onVideoDecoderInitialized decoderName $decoderName")
            SPlog.d("Exo2PlayerLog ", "onDownstreamFormatChanged")
            SPlog.d("Exo2PlayerLog decoderName", "\n decoderName $decoderName")
            SPlog.d(
                "Exo2PlayerLog initializationDurationMs",
                "\n initializationDurationMs $initializationDurationMs"
            )
        }

        // Logs only; state handling lives in the main listener's onPlayerStateChanged.
        override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
            SPlog.d("Exo2PlayerLog ", "onPlayerStateChanged")
            SPlog.d("Exo2PlayerLog playWhenReady", "\n playWhenReady $playWhenReady")
            SPlog.d("Exo2PlayerLog playbackState", "\n playbackState $playbackState")
        }

        override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: AudioAttributes) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onAudioAttributesChanged ")
            SPlog.d("Exo2PlayerLog ", "onAudioAttributesChanged")
        }

        override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
            qaDebugMediaEventListener?.onDebugMediaEvent("Exo2PlayerLog onVideoEnabled ")
            SPlog.d("Exo2PlayerLog ", "onVideoEnabled")
        }

        override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onDrmSessionAcquired ", Color.CYAN)
            SPlog.d("Exo2PlayerLog ", "onDrmSessionAcquired")
            SPlog.d("Exo2PlayerLog eventTime", "\n eventTime $eventTime")
        }

        override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onVideoDisabled ")
            SPlog.d("Exo2PlayerLog ", "onVideoDisabled")
        }

        override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onAudioDisabled ")
            SPlog.d("Exo2PlayerLog ", "onAudioDisabled")
        }

        // DRM session errors are only logged here; the main listener's onPlayerError decides
        // recovery.
        override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
            qaDebugMediaEventListener?.onDebugMediaEvent(
                "Exo2PlayerLog onDrmSessionManagerError " +
                        " \n ${error.message} \n ${error.cause} \n ${error.localizedMessage}"
            )
            SPlog.d("Exo2PlayerLog ", "onDrmSessionManagerError")
            SPlog.d("Exo2PlayerLog error", "\n error ${error.message}")
        }

        override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onLoadStarted ")
            SPlog.d("Exo2PlayerLog ", "onLoadStarted")
            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n windowIndex ${eventTime.windowIndex}" +
                        "\n mediaPeriodId ${eventTime.mediaPeriodId} "
            )

            SPlog.d(
                "Exo2PlayerLog loadEventInfo",
                "\n loadTaskId ${loadEventInfo.loadTaskId}" +
                        "\n dataSpec.customData ${loadEventInfo.dataSpec.customData}" +
                        " \n uri ${loadEventInfo.uri}"
            )

            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n codecs ${mediaLoadData.trackFormat?.codecs}" +
                        "\n sampleMimeType ${mediaLoadData.trackFormat?.sampleMimeType}" +
                        " \n containerMimeType ${mediaLoadData.trackFormat?.containerMimeType}"
            )
        }

        override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onAudioEnabled ")
            SPlog.d("Exo2PlayerLog ", "onAudioEnabled")
        }

        override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
            qaDebugMediaEventListener?.onDebugMediaEvent("onAudioInputFormatChanged ")
            SPlog.d("Exo2PlayerLog ", "onAudioInputFormatChanged")
            SPlog.d("Exo2PlayerLog format", "\n format ${format.label}")
        }

        // Logs a failed load with its URI, track format and whether it was cancelled.
        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData, error: IOException,
            wasCanceled: Boolean
        ) {
            qaDebugMediaEventListener?.onDebugMediaEvent(
                "Exo2PlayerLog onLoadError " +
                        " \n ${error.message} \n ${error.cause} \n ${error.localizedMessage} ",
                Color.RED
            )

            SPlog.d("Exo2PlayerLog ", "onLoadError")
            SPlog.d(
                "Exo2PlayerLog loadEventInfo",
                "\n loadTaskId ${loadEventInfo.loadTaskId}" +
                        "\n dataSpec.customData ${loadEventInfo.dataSpec.customData}" +
                        " \n uri ${loadEventInfo.uri}"
            )

            SPlog.d(
                "Exo2PlayerLog mediaLoadData",
                "\n codecs ${mediaLoadData.trackFormat?.codecs}" +
                        "\n sampleMimeType ${mediaLoadData.trackFormat?.sampleMimeType}" +
                        " \n containerMimeType ${mediaLoadData.trackFormat?.containerMimeType}"
            )
            SPlog.d("Exo2PlayerLog error", "\n error ${error.message}")
            SPlog.d("Exo2PlayerLog wasCanceled", "\n wasCanceled $wasCanceled")
        }
    }

    /**
     * Starts a new item. A null rewritten URL, DRM over RTMP, or DRM over UDP without a Marlin
     * entry end in ERROR and stop. With licence data the first scheme both enabled and present
     * wins; Marlin only plays as EXPRESS_PLAY over UDP, Widevine with DASH waits for a licence
     * download, others are prepared at once. Without licence data the item is prepared in default
     * mode. drm may be non-null with a null la; that takes the default path.
     */
    fun playNewVideo(url: String?, startPosition: Long?, drm: DrmList?, playWhenReady: Boolean, analyticsInfo: PlayerAnalyticsInfo?, mediaId: Int) {
        currentMediaId = mediaId
        this.playWhenReady = playWhenReady
        this.analyticsInfo = analyticsInfo
        // Blocks play and stop analytics until the new item's start event has been sent.
        isInitialAnalyticsEventNeeded = true
        // Emptying the map makes doTracksSelection do nothing until the new item's tracks arrive.
        trackTypeListHashMap?.clear()

        // Builds the player on first use; on later calls it only re-applies language preferences
        // and playWhenReady.
        initializePlayer()

        // The URL is rewritten before use, and a null result is treated as an error below.
        val urlForPlay = UrlUtils.checkParamsForReplace(context, url)

        qaDebugMediaEventListener?.onDebugMediaEvent(" Start New Url $url", Color.YELLOW)
        // Only emits a QA message; execution continues to the null check below.
        if (QAUtils.shuffleQaString(url) == "null" || (QAUtils.shuffleQaString(url) == null)) {
            qaDebugMediaEventListener?.onDebugMediaEvent("PLAYBACK ERROR: URL IS NULL", Color.RED)
        }

        // Reset so an expired-licence error on this item cannot remove the previous item's
        // licence.
        lastDrmPsshKId = null
        if (urlForPlay == null) {
            mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR, null)
            stopWithReset()
        } else {
            // An active player is stopped only when the new URI differs from the current item's;
            // for the same URI prepare just replaces the item.
            if (player != null && (player!!.playbackState != Player.STATE_IDLE)) {
                if (Uri.parse(urlForPlay) != player?.currentMediaItem?.playbackProperties?.uri) stopWithReset()
            }
            val uri = Uri.parse(urlForPlay)

            // RTMP with any DRM is refused; UDP with DRM is refused unless a Marlin entry exists.
            if (drm != null && ((uri.scheme == TordanorDataSourceFactory.udp && (drm.la?.get(DrmScheme.MARLIN.name)) == null) || (uri.scheme == TordanorDataSourceFactory.rtmp))) {
                qaDebugMediaEventListener?.onDebugMediaEvent("DRM for UDP and RTMP not supported yet!", Color.RED)
                SPlog.e("PlayBackError", "DRM for UDP not supported yet!")
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR, context.getString(R.string.drm_error))
                qaDebugMediaEventListener?.onDebugMediaEvent("PlayBackError ---> ${context.getString(R.string.drm_error)}", Color.RED)
                stopWithReset()
                return
            }
            if (drm?.la != null) {
                var drmSchemaUuid: UUID? = null
                val entity: DrmEntity?
                when {
                    // Scheme priority is fixed: Marlin, then Widevine, then PlayReady, each only
                    // if enabled through useDrmSchemes and present in the licence map.
                    drmSchemesSet.contains(DrmScheme.MARLIN) && (drm.la?.get(DrmScheme.MARLIN.name)) != null -> {
                        SPlog.d("DRM", " marlin ")
                        qaDebugMediaEventListener?.onDebugMediaEvent("DRM MARLIN ", Color.CYAN)
                        // Marlin gets UUID_NIL, which always sends it to the ExpressPlay branch
                        // below and never into a MediaItem DRM configuration.
                        drmSchemaUuid = C.UUID_NIL
                        entity = drm.la?.get(DrmScheme.MARLIN.name)
                    }
                    drmSchemesSet.contains(DrmScheme.WIDEVINE) && (drm.la?.get(DrmScheme.WIDEVINE.name)) != null -> {
                        SPlog.d("DRM", " wideVine ")
                        qaDebugMediaEventListener?.onDebugMediaEvent("DRM WIDEVINE ", Color.CYAN)
                        drmSchemaUuid = C.WIDEVINE_UUID
                        entity = drm.la?.get(DrmScheme.WIDEVINE.name)
                    }
                    drmSchemesSet.contains(DrmScheme.PLAYREADY) && (drm.la?.get(DrmScheme.PLAYREADY.name)) != null -> {
                        SPlog.d("DRM", " playready ")
                        qaDebugMediaEventListener?.onDebugMediaEvent("DRM PLAYREADY ", Color.CYAN)
                        drmSchemaUuid = C.PLAYREADY_UUID
                        entity = drm.la?.get(DrmScheme.PLAYREADY.name)
                    }
                    else -> {
                        SPlog.e("PlayBackError", " DRM in application is switched off!")
                        qaDebugMediaEventListener?.onDebugMediaEvent("PlayBack DRM Error ---> DRM in application is switched off!", Color.CYAN)
                        entity = null
                    }
                }

                // Reached with no usable entity, with no scheme, or with Marlin's UUID_NIL.
                if (entity == null || drmSchemaUuid == null || drmSchemaUuid == C.UUID_NIL) {
                    // The only playable case here: an EXPRESS_PLAY entity over UDP, which
                    // configures the data source and prepares an item without a DRM configuration.
                    if (entity?.provider == "EXPRESS_PLAY" && uri.scheme == TordanorDataSourceFactory.udp) {
                        tordanorDataSourceFactory.setMode(TordanorDataSourceFactory.TordanorDataSourceMode.EXPRESSPLAY_MODE)
                        tordanorDataSourceFactory.setExpressPlayDrmParam(entity.licenseUrl, entity.iv, entity.contentId)
                        prepare(createMediaItem(uri, mediaId, null, null, null), startPosition)
                    } else {
                        SPlog.e("PlayBackError", " No supported DRM schema ")

                        mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR, context.getString(R.string.drm_not_supported_by_device))
                        stopWithReset()
                        qaDebugMediaEventListener?.onDebugMediaEvent("PlayBackError ---> No supported DRM schema", Color.CYAN)
                    }
                } else {
                    // Default mode for the DRM path below, replacing any ExpressPlay mode left by
                    // an earlier item.
                    tordanorDataSourceFactory.setMode(TordanorDataSourceFactory.TordanorDataSourceMode.DEFAULT_MODE)

                    val licenseUri = Uri.parse(entity.licenseUrl)
                    // Only DASH with Widevine downloads its licence first; HLS, other formats and
                    // PlayReady are prepared straight away.
                    if (Util.inferContentType(uri) == C.TYPE_DASH && drmSchemaUuid == C.WIDEVINE_UUID) {
                        SPlog.d("DRM", " playNewVideo licenseUrl ${entity.licenseUrl} persistent licenseUrl ${entity.drmPersistent?.drmPsshKid}")
                        qaDebugMediaEventListener?.onDebugMediaEvent(
                            "DRM playNewVideo licenseUrl ${entity.licenseUrl} persistent licenseUrl ${entity.drmPersistent?.drmPsshKid}",
                            Color.CYAN
                        )
                        // Prepare happens later in drmDownloadListener, and only if currentMediaId
                        // still matches mediaId.
                        downloadDashLicense(licenseUri, urlForPlay, entity.headers, startPosition, mediaId)
                    } else
                        prepare(createNonDasNonWidevineMediaItemAndCheckLicense(uri, mediaId, drmSchemaUuid, entity.licenseUrl, entity), startPosition)
                }
            } else {
                tordanorDataSourceFactory.setMode(TordanorDataSourceFactory.TordanorDataSourceMode.DEFAULT_MODE)
                prepare(createMediaItem(uri, mediaId, null, null, null), startPosition)
            }
        }
    }

    /**
     * Sets the item and start position, restarts the analytics timer and prepares. A rewind item
     * stores the start for onTimelineChanged instead of seeking; otherwise null and -1 mean the
     * default start, and 0 seeks to the beginning.
     */
    private fun prepare(mediaItem: MediaItem, startPosition: Long?) {
        player?.setMediaItem(mediaItem)
        if (analyticsInfo?.isRewind == true) {
            initialCrutchSeekValue = startPosition
        } else if (startPosition != null && startPosition != -1L) {
            player?.seekTo(startPosition)
        }
        timer?.stopTimer()
        timer = AppCountDownTimer()
        // The timer runs 7000 ms with 500 ms ticks, which is why the first play event is shifted
        // back 7 seconds.
        timer?.setupTimer(7000, 500, timerFinishedEvent)
        timer?.startTimer()
        // A fresh prepare gets its own one re-prepare after an error.
        isRePreparedAfterError = false
        player?.prepare()
    }

    /**
     * Hands the licence fetch to WidevineDownloadTracker, which reports through
     * drmDownloadListener; mediaId goes with it so stale results can be dropped. Nothing starts
     * when the HTTP factory yields no data source, and drmKeySetIdStorage must be set or the !!
     * throws.
     */
    private fun downloadDashLicense(
        licenseUri: Uri,
        streamUri: String?,
        headers: Map<String, String>?,
        startPosition: Long?,
        mediaId: Int
    ) {
        if (httpDataSourceFactory?.createDataSource() != null) {
            widevineDownloadTracker?.startWidevineDownloadDash(
                licenseUri, streamUri, headers, startPosition, drmKeySetIdStorage!!,
                qaDebugMediaEventListener, mediaId
            )
        }
    }

    /**
     * Does nothing when there is no current item or a re-prepare already ran since the last READY
     * or prepare. Example: an error re-prepares, the same error comes back before READY, and the
     * second call returns without acting.
     */
    private fun rePrepare() {
        SPlog.d("DRM", "rePrepare")
        qaDebugMediaEventListener?.onDebugMediaEvent("DRM rePrepare", Color.GREEN)
        if (player?.currentMediaItem != null && !isRePreparedAfterError) {
            isRePreparedAfterError = true
            player?.prepare()
            player?.play()
        }
    }

    /**
     * Sends a play or stop event with the selected audio and subtitle languages, the position and
     * the duration. Nothing is sent before the start event or while the player holds an error.
     * Example: contentPosition 9500 ms with time shift gives 9 - 7 = 2 seconds; a negative result
     * is sent as "0". TV content reports duration 0.
     */
    private fun formPlayPauseAnalyticEvent(type: AnalyticsType, withTimeShift: Boolean, info: PlayerAnalyticsInfo) {
        if (!isInitialAnalyticsEventNeeded && player?.playerError == null) {
            var audioTrackLanguage: String = "OFF"
            var subtitleTrackLanguage: String = "OFF"

            // The language comes from the first format of a selected group; an audio format
            // without a language is reported as "Default", a text one as "OFF", and no selected
            // group leaves "OFF".
            player?.currentTracks?.groups?.forEach {
                if (it.type == C.TRACK_TYPE_AUDIO && it.isSelected) audioTrackLanguage =
                    if (it.length == 0) {
                        "OFF"
                    } else {
                        if (it.getTrackFormat(0).language == null) "Default"
                        else it.getTrackFormat(0).language ?: "OFF"
                    }
                if (it.type == C.TRACK_TYPE_TEXT && it.isSelected) subtitleTrackLanguage = if (it.length == 0) {
                    "OFF"
                } else it.getTrackFormat(0).language ?: "OFF"
            }

            val currentPositionSeconds = (TimeUnit.MILLISECONDS.toSeconds(player?.contentPosition ?: 0) - if (withTimeShift) 7 else 0)
            val contentDuration: Long = if (info.contentType != AnalyticsContentType.TV)
                TimeUnit.MILLISECONDS.toSeconds(player?.contentDuration ?: 0)
            else 0

            // PlayerPlay gives a PlayEvent; every other type gives a StopEvent.
            if (type is AnalyticsType.PlayerPlay) AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                AnalyticsEvent.PlayEvent(
                    itemId = info.itemId,
                    contentType = info.contentType,
                    contentUrl = info.contentUrl ?: "",
                    audioTrackLanguage = audioTrackLanguage,
                    subtitleLanguage = subtitleTrackLanguage,
                    timeCode = if (currentPositionSeconds >= 0) currentPositionSeconds.toString() else "0",
                    duration = contentDuration.toString()
                )
            )
            else AnalyticsEngineProvider.getAnalyticsEngine()?.onEvent(
                AnalyticsEvent.StopEvent(
                    itemId = info.itemId,
                    contentType = info.contentType,
                    contentUrl = info.contentUrl ?: "",
                    audioTrackLanguage = audioTrackLanguage,
                    subtitleLanguage = subtitleTrackLanguage,
                    timeCode = if (currentPositionSeconds >= 0) currentPositionSeconds.toString() else "0",
                    duration = contentDuration.toString()
                )
            )
        }
    }

    /**
     * Builds a DRM item and, when the entity has a persistent key id that
     * WidevineDownloadTracker.isLicenseValid accepts, replaces its DRM configuration with one
     * holding only the scheme and that key set id, without the licence URL or headers.
     * drmSchemaUuid is non-null here because playNewVideo only calls this with a scheme.
     */
    private fun createNonDasNonWidevineMediaItemAndCheckLicense(uri: Uri, mediaId: Int, drmSchemaUuid: UUID?, licenseUrl: String?, drmEntity: DrmEntity): MediaItem {
        val mediaItem = createMediaItem(uri, mediaId, drmSchemaUuid, licenseUrl, drmEntity)
        val drmPersistentLicense = drmEntity.drmPersistent?.keyId
        if (drmPersistentLicense != null) {
            if (WidevineDownloadTracker.isLicenseValid(licenseUrl, drmPersistentLicense, httpDataSourceFactory!!)) {
                return mediaItem.buildUpon()
                    .setDrmConfiguration(
                        MediaItem.DrmConfiguration.Builder(drmSchemaUuid!!)
                            .setKeySetId(drmPersistentLicense).build()
                    ).build()
            }
        }
        return mediaItem
    }

    /**
     * The media id is the mediaId number as a string. A DRM configuration is added only when both
     * scheme and entity are given; null headers become an empty map.
     */
    private fun createMediaItem(uri: Uri, mediaId: Int, drmSchemaUuid: UUID?, licenseUrl: String?, drmEntity: DrmEntity?): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(uri).setMediaId(mediaId.toString())
        if (drmSchemaUuid != null && drmEntity != null) {
            val newHeaders = drmEntity.headers?.toMap() ?: mapOf()
            mediaItemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(drmSchemaUuid)
                    .setLicenseUri(licenseUrl)
                    .setLicenseRequestHeaders(newHeaders)
                    .build()
            )

            mediaItemBuilder.setMediaId(mediaId.toString())
        }
        return mediaItemBuilder.build()
    }

    /**
     * Adds to the enabled schemes; nothing removes a scheme once added.
     */
    fun useDrmSchemes(drmSchemesForUse: Set<DrmScheme>) {
        drmSchemesSet.addAll(drmSchemesForUse)
    }

    /**
     * Only stores the preferences; they reach the player at the next initializePlayer call, that
     * is the next playNewVideo.
     */
    fun setExoPlayerDefaultParams(audioLang: String?, subtitleLang: String?) {
        SPlog.d("Track", " audioLang trackSelector $audioLang $subtitleLang $lastSubtitleSelectedIndex")

        this.prefAudioLang = audioLang
        this.prefSubtitlesLang = subtitleLang
    }

    /**
     * Resumes through ExoPlayer's play, which sets playWhenReady on the existing player.
     */
    fun continueVideo() {
        player?.play()
    }

    /**
     * Stops the licence tracker and debug helper and frees the player; the next playNewVideo
     * builds a new one, while the listener and views stay set.
     */
    fun release() {
        widevineDownloadTracker?.clear()
        debugViewHelper?.stop()
        debugViewHelper = null
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Rewind items seek relative to the current position: at 60000 a position of -10000 seeks to
     * 50000. Other items seek to the absolute position.
     */
    fun seekToPosition(position: Long) {
        if (analyticsInfo?.isRewind == true) {
            player?.seekTo((player?.currentPosition ?: 0) + position)
        } else player?.seekTo(position)
    }

    /**
     * Position and duration are in milliseconds cut to Int; 0 without a player.
     */
    fun getCurrentPosition(): Int {
        return if (player != null) {
            player!!.currentPosition.toInt()
        } else 0
    }

    fun getDuration(): Int {
        return if (player != null) {
            player!!.duration.toInt()
        } else 0
    }

    /**
     * The new listener gets the current state before it is stored, which is why the listener is
     * passed in instead of read from the field.
     */
    fun setModelLiveData(mediaListener: MediaListener) {
        if (player != null) refreshMediaListenersMethod(player!!.playWhenReady, player!!.playbackState, mediaListener)
        this.mediaListener = mediaListener
    }

    /**
     * Clears pending licence work and the item but keeps the player for the next playNewVideo.
     */
    fun stopWithReset() {
        widevineDownloadTracker?.clear()
        player?.stop()
        player?.clearMediaItems()
    }

    fun mute() {
        player?.volume = 0f
    }

    fun unMute() {
        player?.volume = 1f
    }

    /**
     * False when there is no player.
     */
    fun isMute(): Boolean {
        return player?.volume == 0f
    }

    /**
     * Forgets the saved choice for text or audio and re-applies selection; VIDEO passes the check
     * but clears nothing.
     */
    fun clearTrackSelection(type: TrackType?) {
        if (type != null && getExoTrackType(type) != -1) {
            Log.d("LOG", "clearSelectionOverrides ")
            when (type) {
                TrackType.TEXT -> lastSubtitleSelectedIndex = null
                TrackType.AUDIO -> lastAudioSelectedIndex = null
                else -> {
                    /*ignored*/
                }
            }
            doTracksSelection()
        }
    }

    /**
     * Pushes the state with a track map built from the player's current tracks instead of the
     * stored one.
     */
    private fun refreshTracks(state: MediaModel.PlayerState) {
        val rendererCount = player?.rendererCount
        val currentTracksInfo = player?.currentTracks

        if (rendererCount != null && currentTracksInfo != null) mediaListener?.refreshMediaModel(state, null, buildTrackMap(currentTracksInfo))
    }

    /**
     * Lets callers carry the user's track choices into a later item; doTracksSelection applies
     * them on the next READY.
     */
    fun saveLastSelectedTracksData(lastSelectedAudioIndex: String?, lastSelectedSubIndex: String?) {
        SPlog.d("Subt", " lastSubtitleSelectedIndex $lastSubtitleSelectedIndex ")
        lastAudioSelectedIndex = lastSelectedAudioIndex
        lastSubtitleSelectedIndex = lastSelectedSubIndex
    }

    fun getLastSelectedAudioIndex(): String? {
        return lastAudioSelectedIndex
    }

    fun getLastSelectedSubIndex(): String? {
        return lastSubtitleSelectedIndex
    }

    /**
     * Brings the selector in line with the saved audio and subtitle indices. It stops when they
     * already match the selected tracks, or when nothing is saved and a subtitle is already
     * showing. A saved index that matches no current track counts as none: with audio saved and no
     * subtitle saved, text tracks are disabled while the audio override is set.
     */
    fun doTracksSelection() {
        if (!trackTypeListHashMap.isNullOrEmpty()) {
            val selectedTrackSubtitle: Track? = trackTypeListHashMap?.get(TrackType.TEXT)?.firstOrNull { it.isSelected }
            val selectedTrackAudio: Track? = trackTypeListHashMap?.get(TrackType.AUDIO)?.firstOrNull { it.isSelected }

            SPlog.d("Exo", " lastAudioSelectedIndex $lastAudioSelectedIndex selectedTrackAudio?.getUniqueIndex() ${selectedTrackAudio?.getUniqueIndex()} ")
            SPlog.d("Exo", " lastSubtitleSelectedIndex $lastSubtitleSelectedIndex selectedTrackSubtitle?.getUniqueIndex() ${selectedTrackSubtitle?.getUniqueIndex()} ")

            if (lastAudioSelectedIndex != selectedTrackAudio?.getUniqueIndex() || lastSubtitleSelectedIndex != selectedTrackSubtitle?.getUniqueIndex()) {
                // With no saved choice at all, a subtitle the player picked itself is left alone.
                if ((lastAudioSelectedIndex == null && lastSubtitleSelectedIndex == null) && selectedTrackSubtitle?.getUniqueIndex() != null) return

                val subtitleTrack: Track? = trackTypeListHashMap?.get(TrackType.TEXT)?.firstOrNull { it.getUniqueIndex() == lastSubtitleSelectedIndex }
                val audioTrack: Track? = trackTypeListHashMap?.get(TrackType.AUDIO)?.firstOrNull { it.getUniqueIndex() == lastAudioSelectedIndex }

                SPlog.d("Exo", " subtitleTrack ${subtitleTrack?.getCaption()} ${subtitleTrack?.isSelected} audioTrack ${audioTrack?.getCaption()} ${audioTrack?.isSelected} ")

                var audioTrackOverride: TrackSelectionOverride? = null
                val disabledTrackTypes: MutableSet<Int> = mutableSetOf()

                val currentTracksInfo = player?.currentTracks

                if (audioTrack != null && audioTrack is ExoTrackWrapper) {
                    if (audioTrack.trackType?.let { getExoTrackType(it) } != null && currentTracksInfo != null) {
                        // groupIndex is valid only against the Tracks the map was built from; the
                        // map is rebuilt on every onTracksChanged, so both come from the same
                        // update.
                        val trackGroup: TrackGroup = currentTracksInfo.groups[audioTrack.groupIndex].mediaTrackGroup
                        audioTrackOverride = TrackSelectionOverride(trackGroup, listOf(audioTrack.trackIndex))
                    }
                }
                var subtitleTrackOverride: TrackSelectionOverride? = null
                if (subtitleTrack != null && subtitleTrack is ExoTrackWrapper) {
                    if (subtitleTrack.trackType?.let { getExoTrackType(it) } != null && currentTracksInfo != null) {
                        val trackGroup: TrackGroup = currentTracksInfo.groups[subtitleTrack.groupIndex].mediaTrackGroup
                        subtitleTrackOverride = TrackSelectionOverride(trackGroup, listOf(subtitleTrack.trackIndex))
                    }
                } else if (subtitleTrack == null) {
                    disabledTrackTypes.add(C.TRACK_TYPE_TEXT)
                }

                val trackSelectionOverrides: Collection<TrackSelectionOverride>
                // All overrides are cleared first; each type then gets either the new override or
                // the one of that type already in the parameters.
                val trackSelectionOverridesBuilder = trackSelector!!.buildUponParameters().clearOverrides()
                if (subtitleTrackOverride == null) {
                    trackSelector!!.parameters.overrides.values.firstOrNull { it.type == C.TRACK_TYPE_TEXT }?.let {
                        trackSelectionOverridesBuilder.setOverrideForType(it)
                    }
                } else {
                    trackSelectionOverridesBuilder.setOverrideForType(subtitleTrackOverride)
                }

                if (audioTrackOverride == null) {
                    trackSelector!!.parameters.overrides.values.firstOrNull { it.type == C.TRACK_TYPE_AUDIO }?.let {
                        trackSelectionOverridesBuilder.setOverrideForType(it)
                    }
                } else {
                    trackSelectionOverridesBuilder.setOverrideForType(audioTrackOverride)
                }

                trackSelectionOverrides = trackSelectionOverridesBuilder.build().overrides.values

                // The disabled set replaces the old one, so finding a saved subtitle re-enables
                // text even if it was disabled earlier.
                val parameters = trackSelectionOverridesBuilder.setDisabledTrackTypes(disabledTrackTypes)
                    .build()

                trackSelector?.setParameters(parameters)

                trackSelectionOverrides.forEach {
                    SPlog.d("EXO", "parameters ${it.trackIndices} trackType ${it.type}")
                }

                currentTracksInfo?.groups?.forEach {
                    SPlog.d("EXO", "trackinfo ${it.type} selected ${it.isSelected} trackGroup ${it.isSupported}")
                }
            }
        }
    }

    /**
     * Saves the picked track's index and also snapshots the other type's current selection, so
     * doTracksSelection keeps it instead of treating it as unset. Tracks that are not
     * ExoTrackWrapper, have no format, or arrive with no player tracks are ignored.
     */
    fun selectTrack(track: Track?) {
        if (track != null && track is ExoTrackWrapper) {
            val exoTrackType: Int? = track.trackType?.let { getExoTrackType(it) }
            val tracksInfo: Tracks? = player?.currentTracks

            val trackFormat: Format? = track.format
            if (exoTrackType != null && tracksInfo != null && trackFormat != null) {
                when (track.trackType) {
                    TrackType.TEXT -> {
                        this.lastSubtitleSelectedIndex = track.getUniqueIndex()
                        if (trackTypeListHashMap?.get(TrackType.AUDIO)?.firstOrNull { it.isSelected } != null) {
                            lastAudioSelectedIndex = trackTypeListHashMap?.get(TrackType.AUDIO)?.firstOrNull { it.isSelected }?.getUniqueIndex()
                        }
                        doTracksSelection()
                    }
                    TrackType.AUDIO -> {
                        this.lastAudioSelectedIndex = track.getUniqueIndex()
                        if (trackTypeListHashMap?.get(TrackType.TEXT)?.firstOrNull { it.isSelected } != null) {
                            lastSubtitleSelectedIndex = trackTypeListHashMap?.get(TrackType.TEXT)?.firstOrNull { it.isSelected }?.getUniqueIndex()
                        }
                        doTracksSelection()
                    }
                    else -> {
                        /*ignored*/
                    }
                }
            }
        }
    }

    /**
     * Maps the domain track type to ExoPlayer's C.TRACK_TYPE constant; other types only log and
     * return the value of the Log.e call.
     */
    private fun getExoTrackType(trackType: TrackType): Int {
        return when (trackType) {
            TrackType.AUDIO -> C.TRACK_TYPE_AUDIO
            TrackType.TEXT -> C.TRACK_TYPE_TEXT
            TrackType.VIDEO -> C.TRACK_TYPE_VIDEO
            else -> {
                Log.e("ExoPlayer", " Unsupported track type")
            }
        }
    }

    /**
     * Clears both saved choices without touching the selector; the next doTracksSelection sees
     * them as unset.
     */
    fun clearTrackSelectionValues() {
        lastSubtitleSelectedIndex = null
        lastAudioSelectedIndex = null
    }

    fun setQADebugListener(qaDebugMediaEventListener: QADebugMediaEventListener) {
        this.qaDebugMediaEventListener = qaDebugMediaEventListener
    }

    /**
     * Converts the state and sends analytics with it: PLAYING sends a play event, IDLE, ENDED and
     * STOPPED a stop event, PREPEARING none. formPlayPauseAnalyticEvent still drops these until
     * the start event has been sent.
     */
    private fun refreshMediaListenersMethod(playWhenReady: Boolean, playbackState: Int, mediaListener: MediaListener?) {
        val playerState = convertToDomainState(playbackState) ?: return
        val analyticsInfo = analyticsInfo
        when (playerState) {
            MediaModel.PlayerState.PREPEARING -> {
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.PREPEARING, null)
            }
            MediaModel.PlayerState.IDLE -> {
                if (analyticsInfo != null) formPlayPauseAnalyticEvent(AnalyticsType.PlayerPause, false, analyticsInfo)
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.IDLE, null)
            }
            MediaModel.PlayerState.ENDED -> {
                if (analyticsInfo != null) formPlayPauseAnalyticEvent(AnalyticsType.PlayerPause, false, analyticsInfo)
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.ENDED, null)
            }
            MediaModel.PlayerState.PLAYING -> {
                if (analyticsInfo != null) formPlayPauseAnalyticEvent(AnalyticsType.PlayerPlay, false, analyticsInfo)
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.PLAYING, null)
            }
            MediaModel.PlayerState.STOPPED -> {
                if (analyticsInfo != null) formPlayPauseAnalyticEvent(AnalyticsType.PlayerPause, false, analyticsInfo)
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.STOPPED, null)
            }
            MediaModel.PlayerState.ERROR -> {
                mediaListener?.refreshMediaModel(MediaModel.PlayerState.ERROR, null)
            }
            else -> {
            }
        }
    }

    /**
     * READY becomes PLAYING or STOPPED from the player's own playWhenReady, not a value passed in;
     * a null or unknown state gives null, and callers then skip their update.
     */
    private fun convertToDomainState(playbackState: Int?): MediaModel.PlayerState? {
        playbackState?.let {
            when (playbackState) {
                Player.STATE_IDLE -> return MediaModel.PlayerState.IDLE
                Player.STATE_BUFFERING -> return MediaModel.PlayerState.PREPEARING
                Player.STATE_READY -> return if (player?.playWhenReady == true) MediaModel.PlayerState.PLAYING else MediaModel.PlayerState.STOPPED
                Player.STATE_ENDED -> return MediaModel.PlayerState.ENDED
            }
        }
        return null
    }

    /**
     * Adds an [ExoTrackWrapper] to [trackList] for every defined track of [trackGroupInfo]; [groupIndex] is the group's index
     */
    private fun fillTrackList(trackType: Int, trackList: MutableList<Track>, trackGroupInfo: Tracks.Group, groupIndex: Int) {
        val trackGroup: TrackGroup = trackGroupInfo.mediaTrackGroup

        for (j in 0 until trackGroup.length) {
            val exoTrack = trackGroup.getFormat(j)
            val exoTrackWrapper = ExoTrackWrapper(exoTrack, groupIndex, j)
            // Selection is read per track, so several tracks of a group can be marked when the
            // player selected several.
            exoTrackWrapper.isSelected = trackGroupInfo.isTrackSelected(j)

            Log.d(
                "Track",
                " $trackType $exoTrack ${trackGroupInfo.type} exoTrackWrapper lang ${exoTrackWrapper.language} caption ${exoTrackWrapper.getCaption()}" +
                        " track is selected ${exoTrackWrapper.isSelected} "
            )

            // Tracks whose isUndefined is true or null are left out of the list.
            if (exoTrackWrapper.isUndefined == false) {
                trackList.add(exoTrackWrapper)
            }
        }
    }

    /**
     * Groups other than video, audio and text are skipped. Video and audio lists keep only the
     * first track for each unique index: two audio groups each offering a track with the same
     * index leave one entry. The text list keeps every track.
     */
    private fun buildTrackMap(tracksInfo: Tracks): HashMap<TrackType, List<Track>> {
        val trackTypeListHashMap = hashMapOf<TrackType, List<Track>>()

        val trackListVideo: MutableList<Track> = mutableListOf()
        val trackListAudio: MutableList<Track> = mutableListOf()
        val trackListSubtitle: MutableList<Track> = mutableListOf()

        tracksInfo.groups.forEachIndexed { index, groupInfo ->
            when (groupInfo.type) {
                C.TRACK_TYPE_VIDEO -> {
                    fillTrackList(C.TRACK_TYPE_VIDEO, trackListVideo, groupInfo, index)
                }
                C.TRACK_TYPE_AUDIO -> {
                    fillTrackList(C.TRACK_TYPE_AUDIO, trackListAudio, groupInfo, index)
                }
                C.TRACK_TYPE_TEXT -> {
                    fillTrackList(C.TRACK_TYPE_TEXT, trackListSubtitle, groupInfo, index)
                }
            }
        }

        trackTypeListHashMap[TrackType.VIDEO] = trackListVideo.distinctBy { it.getUniqueIndex() }
        trackTypeListHashMap[TrackType.AUDIO] = trackListAudio.distinctBy { it.getUniqueIndex() }
        trackTypeListHashMap[TrackType.TEXT] = trackListSubtitle

        return trackTypeListHashMap
    }

    /**
     * Builds a DrmResult from the kid and the other values shown and passes it to the listener
     * through refreshModel; a null kid does nothing.
     */
    private fun removeDrmLicense(drmPsshKid: String?) {
        if (drmPsshKid != null) {
            refreshModel(DrmResult(drmPsshKid, null, 0, true, null))
        }
    }

    /**
     * The result is dropped when there is no player or its state is unknown.
     */
    private fun refreshModel(result: DrmResult) {
        val state = convertToDomainState(player?.playbackState) ?: return
        mediaListener?.refreshMediaModel(state, null, null, result)
    }

    /**
     * Returns the first renderer of the given type that has track groups mapped, or -1 when there
     * is no mapped info or no such renderer.
     */
    private fun getRendererIndex(type: Int): Int {
        val mappedTrackInfo = trackSelector!!.currentMappedTrackInfo ?: return -1
        for (i in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(i)
            if (trackGroups.length != 0) {
                if (player?.getRendererType(i) == type) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Null before the first playNewVideo and after release.
     */
    fun getPlayer(): ExoPlayer? {
        return player
    }

    /**
     * All HTTP loading, for media and licences, uses this OkHttp client with its own accept-all
     * cookie manager; the bandwidth meter watches each transfer.
     */
    private fun buildHttpDataSourceFactory(
        bandwidthMeter: DefaultBandwidthMeter,
        context: Context
    ): HttpDataSource.Factory {

        val cookieManager = java.net.CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        val okHttpClient: OkHttpClient = OkHttpClient.Builder().cookieJar(JavaNetCookieJar(cookieManager)).build()

        return OkHttpDataSource.Factory(okHttpClient).setUserAgent(formUserAgent()).setTransferListener(bandwidthMeter)
    }

    /**
     * Built once at construction from device, OS and app config values, in the form
     * device/model(manufacturer,board,brand,deviceType) Android/sdk(codename) app version, then
     * the player library tag.
     */
    private fun formUserAgent(): String {
        val config = AppConfigProvider.config
        val deviceInfo = Build.DEVICE + "/" + Build.MODEL + "(" + Build.MANUFACTURER + "," + Build.BOARD + "," + Build.BRAND + "," + config.deviceType + ")"
        val androidInfo = "Android/" + Build.VERSION.SDK_INT + "(" + Build.VERSION.CODENAME + ")"
        val playerInfo = config.appName + " " + config.appVersion
        val exoPlayerInfo = "ExoPlayerLib/2.16.1"
        return "$deviceInfo $androidInfo $playerInfo $exoPlayerInfo"
    }
}
