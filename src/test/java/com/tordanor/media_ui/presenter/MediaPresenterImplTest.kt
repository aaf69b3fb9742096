/*
 * Wires StbMediaViewModel, built over MediaPresenterImpl, a database-backed MediaDataSourceImpl
 * and a UdpEngine, to a real TordanorVideo that plays from a local MiddlewareServer under
 * Robolectric. Control runs in a loop. The test calls the view model's media controller, and the
 * controller sends MediaActions through doPlayerActionListener. The listener records each action
 * and turns it into the matching TordanorVideo call. The video reports states through its
 * MediaListener into refreshMediaModel, and the view model's LiveData hands back MediaModels,
 * which the test records. mediaDataGiver lets the controller read the player's position and
 * duration. Tests wait with runUntil while the main looper runs, then check the recorded actions,
 * states or stored data.
 */
package com.tordanor.media_ui.presenter

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmPersistentLicense
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.media.MediaDataCondition
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.domain.udp.UdpEngine
import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.di.DbModule
import com.tordanor.media_core.MediaAction
import com.tordanor.media_core.MediaAction.PlayerCommand
import com.tordanor.media_core.MediaModel
import com.tordanor.media_core.MediaModel.PlayerState
import com.tordanor.media_ui.players.DrmKeySetIdStorage
import com.tordanor.media_ui.players.DrmResult
import com.tordanor.media_ui.players.MediaListener
import com.tordanor.media_ui.players.TordanorVideo
import com.tordanor.media_ui.presentation.mobile.MobileMediaViewModel
import com.tordanor.media_ui.presentation.stb.StbMediaViewModel
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.MiddlewareServer

/**
 * The media presenter and view models over the real player: a TordanorVideo plays the server replacement's
 * stream file; the player actions reach it as the media fragments pass them on, and its states come back
 * through the view model's media model.
 */
@RunWith(RobolectricTestRunner::class)
class MediaPresenterImplTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: MiddlewareServer
    private lateinit var dataSource: MediaDataSourceImpl
    private lateinit var viewModel: StbMediaViewModel
    private lateinit var video: TordanorVideo
    /**
     * Every MediaAction the controller sent, in order; the tests read the last one or search the
     * whole list.
     */
    private val actions = mutableListOf<MediaAction>()
    /**
     * Every MediaModel the LiveData delivered; lastState reads the newest one.
     */
    private val models = mutableListOf<MediaModel>()
    private var tracks: HashMap<TrackType, List<Track>>? = null

    @Before
    fun setUp() {
        server = MiddlewareServer.start(0, null)
        AppConfigProvider.config.systemProvider = AppSystemProvider(context)
        val dbModule = DbModule(context)
        // One MediaDataSourceImpl, over the database the DbModule provides, is passed to both the
        // presenter and the view model.
        dataSource = MediaDataSourceImpl(dbModule.provideDrmPersistentLicenseDao(dbModule.provideDatabase()), TordanorSharedPreferences(context))
        viewModel = StbMediaViewModel(MediaPresenterImpl(dataSource), dataSource, UdpEngine())
        video = TordanorVideo(context)
        // The player is set up with the view model's player choice, DRM schemes and default audio
        // and subtitle languages.
        video.setupPlayer(null, viewModel.isDeviceDefaultPlayerUsed, viewModel.drmSchemesSetForUsage, viewModel.defaultAudioLang, viewModel.defaultSubtitleLang, false)
        // The view model serves as the player's licence storage; the licence test reads it back
        // through that interface.
        video.drmKeySetIdStorage = viewModel
        video.mediaListener = object : MediaListener {
            override fun refreshMediaModel(state: PlayerState, error: String?, tracks: HashMap<TrackType, MutableList<Track>>?, drm: DrmResult?) {
                // Forwards state, error and tracks; the DRM result is dropped here.
                viewModel.refreshMediaModel(state, error, tracks)
            }
        }
        viewModel.mediaDataGiver = object : MediaPresenterImpl.MediaDataGiver {
            // A position or duration the video doesn't have yet reads as 0.
            override fun getCurrentData() = MediaDataCondition(video.currentPosition?.toLong() ?: 0, video.duration?.toLong() ?: 0)
        }
        viewModel.doPlayerActionListener = object : MediaPresenterImpl.DoPlayerAction {
            override fun sendPlayerAction(mediaAction: MediaAction) {
                actions += mediaAction
                // Only these commands reach the video. Others, such as MUTE or START_RESTARTER,
                // are just recorded, and the mute and restart tests rely on that record.
                when (mediaAction.playerAction) {
                    PlayerCommand.START_NEW_URL -> video.playUrl(
                        mediaAction.url, mediaAction.seekToPosition, mediaAction.mediaId, mediaAction.mediaStatisticsType, mediaAction.drm,
                        mediaAction.playWhenReady, null, null, mediaAction.playerItem, mediaAction.analyticsInfo,
                    )
                    PlayerCommand.CONTINUE_OLD_URL -> video.continueVideo(mediaAction.analyticsInfo)
                    PlayerCommand.PAUSE -> video.pauseVideo(mediaAction.analyticsInfo)
                    PlayerCommand.SEEK_TO_POSITION -> video.seekToPosition(mediaAction.seekToPosition)
                    PlayerCommand.SELECT_AUDIO_TRACK -> video.selectTrack(mediaAction.trackAudio)
                    PlayerCommand.STOP -> video.stopVideo(mediaAction.analyticsInfo)
                    else -> {}
                }
            }
        }
        // observeForever needs no lifecycle owner. Every model is kept, and a null tracksMap
        // leaves the last map in place.
        viewModel.linkMediaModelLiveData().observeForever {
            models += it
            it.tracksMap?.let { map -> tracks = map }
        }
    }

    @After
    fun tearDown() {
        video.releasePlayer()
        server.stop()
    }

    private fun item(url: String, type: MediaStatisticsType = MediaStatisticsType.VOD) =
        PlayerItem("Sample", "movies", MediaUrl(7, url), 7, type, isTimeShifted = false, isNeedAutoPlay = true)

    /** Runs the main looper (ExoPlayer's) in small steps while the loads run, until done or 20 s pass. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Same stepping as in Exo2PlayerTest; on timeout the message lists the states and
            // commands seen so far.
            assertTrue("timed out; states ${models.map { it.playerState }}; actions ${actions.map { it.playerAction }}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun lastState() = models.lastOrNull()?.playerState

    @Test
    fun thePhoneViewModelsStartReachesThePlayerAndItsStatesComeBack() {
        // A phone view model with its own presenter. The video's listener is replaced so that its
        // states go to this model and not to the STB one.
        val mobile = MobileMediaViewModel(MediaPresenterImpl(dataSource))
        val mobileModels = mutableListOf<PlayerState>()
        mobile.linkMediaModelLiveData().observeForever { mobileModels += it.playerState }
        video.mediaListener = object : MediaListener {
            override fun refreshMediaModel(state: PlayerState, error: String?, tracks: HashMap<TrackType, MutableList<Track>>?, drm: DrmResult?) {
                mobile.refreshMediaModel(state, error, tracks)
            }
        }
        mobile.setDoPlayerActionListener(object : MediaPresenterImpl.DoPlayerAction {
            override fun sendPlayerAction(mediaAction: MediaAction) {
                if (mediaAction.playerAction == PlayerCommand.START_NEW_URL) {
                    // Only START_NEW_URL is passed on here, through the shorter playUrl call with
                    // no seek position or play-when-ready flag.
                    video.playUrl(mediaAction.url, mediaAction.mediaId, mediaAction.mediaStatisticsType, mediaAction.drm, mediaAction.playerItem, mediaAction.analyticsInfo)
                }
            }
        })

        mobile.getMediaController().startPlaying(item(server.mediaUrl("sample.mkv")), seekPosition = 0)
        runUntil { mobileModels.lastOrNull() == PlayerState.PLAYING }
        // PREPEARING must appear, and before PLAYING; indexOf gives -1 when it is missing, which
        // fails the range check.
        assertTrue(mobileModels.indexOf(PlayerState.PREPEARING) in 0 until mobileModels.indexOf(PlayerState.PLAYING))
        assertEquals(server.mediaUrl("sample.mkv"), video.url)
    }

    @Test
    fun startPlayingPlaysTheItemAndTheControllerGivesThePlayersPosition() {
        viewModel.mediaController.startPlaying(item(server.mediaUrl("sample.mkv")), seekPosition = 2000)
        // single() fails unless startPlaying sent exactly one action at once.
        val start = actions.single()
        assertEquals(PlayerCommand.START_NEW_URL, start.playerAction)
        assertEquals(7, start.mediaId)
        assertEquals(2000, start.seekToPosition)
        // The analytics item id is the media id as text, "7".
        assertEquals("7", start.analyticsInfo?.itemId)

        // Waiting for a position past 2000 ms shows the start position reached the player.
        runUntil { lastState() == PlayerState.PLAYING && (video.currentPosition ?: 0) > 2000 }
        assertTrue(models.any { it.playerState == PlayerState.PREPEARING })
        // The condition comes from mediaDataGiver. The looper isn't run between these reads, so it
        // must equal the video's own position and duration.
        val condition = viewModel.mediaController.getCurrentMediaCondition()!!
        assertEquals(video.currentPosition!!.toLong(), condition.getCurrentPosition())
        assertEquals(video.duration!!.toLong(), condition.getDuration())
    }

    @Test
    fun pauseSeekContinueAndTheAudioChoiceGoThroughTheController() {
        val controller = viewModel.mediaController
        controller.startPlaying(item(server.mediaUrl("sample.mkv")), seekPosition = 0)
        // Waits for a selected audio track, so the later switch has another track to pick.
        runUntil { lastState() == PlayerState.PLAYING && tracks?.get(TrackType.AUDIO)?.any { it.isSelected } == true }

        controller.pausePlaying()
        runUntil { lastState() == PlayerState.STOPPED }
        controller.seekToPosition(6000)
        // Seeking while paused must leave the state at STOPPED while the position moves to 6 s.
        runUntil { lastState() == PlayerState.STOPPED && (video.currentPosition ?: 0) >= 6000 }
        controller.continuePlaying()
        runUntil { lastState() == PlayerState.PLAYING }
        // Continuing sends CONTINUE_OLD_URL, which still carries the URL already playing.
        assertEquals(PlayerCommand.CONTINUE_OLD_URL, actions.last().playerAction)
        assertEquals(server.mediaUrl("sample.mkv"), actions.last().url)

        val other = tracks!![TrackType.AUDIO]!!.first { !it.isSelected }
        controller.selectAudioTrack(other)
        // singleOrNull lets the wait go on through a moment in which no audio track reads as
        // selected.
        runUntil { tracks!![TrackType.AUDIO]!!.singleOrNull { it.isSelected }?.uniqueIndex == other.uniqueIndex }
    }

    @Test
    fun afterSetStartPausedModeTheNextStartWaitsPausedAndTheOneAfterPlays() {
        viewModel.mediaController.setStartPausedMode()
        viewModel.mediaController.startPlaying(item(server.mediaUrl("sample.mkv")), seekPosition = 0)
        // The first start after setStartPausedMode must ask the player not to play when ready.
        assertFalse(actions.last().playWhenReady)
        runUntil { video.isReady }
        // Ready but never PLAYING shows the player stayed paused.
        assertFalse(models.any { it.playerState == PlayerState.PLAYING })

        viewModel.mediaController.startPlaying(item(server.mediaUrl("sample.mkv")), seekPosition = 0)
        // The mode covers one start only: the next start plays again.
        assertTrue(actions.last().playWhenReady)
        runUntil { lastState() == PlayerState.PLAYING }
    }

    @Test
    fun aLiveStreamThatFailsIsStartedAgainButAFailedMovieIsNot() {
        // Binding port 0 and closing the socket leaves a port with nothing listening, so every
        // load is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val deadUrl = "http://127.0.0.1:$closedPort/media/sample.mkv"
        viewModel.mediaController.startPlaying(item(deadUrl), seekPosition = 0)
        runUntil { models.any { it.playerState == PlayerState.ERROR } }
        // A failed VOD item must not be restarted.
        assertTrue(actions.none { it.playerAction == PlayerCommand.START_RESTARTER })

        viewModel.mediaController.startPlaying(item(deadUrl, MediaStatisticsType.TV), seekPosition = 0)
        // The same dead URL as a TV item must lead to a START_RESTARTER action for that URL.
        runUntil { actions.last().playerAction == PlayerCommand.START_RESTARTER }
        assertEquals(deadUrl, actions.last().url)
    }

    @Test
    fun theUsersMuteAndDebugViewChoicesAreKept() {
        viewModel.mediaController.mute(true)
        assertEquals(PlayerCommand.MUTE, actions.last().playerAction)
        // mute(true) sends MUTE and sets isMuted.
        assertTrue(viewModel.isMuted)
        viewModel.mediaController.unMute(false)
        // unMute(false) leaves isMuted set; only unMute(true) clears it.
        assertTrue(viewModel.isMuted)
        viewModel.mediaController.unMute(true)
        assertFalse(viewModel.isMuted)

        viewModel.mediaController.showDebugViews()
        assertTrue(viewModel.showDebugViewInPlayer())
        viewModel.mediaController.hideDebugViews()
        assertFalse(viewModel.showDebugViewInPlayer())
    }

    @Test
    fun aDrmLicenceIsStoredForThePlayerAndRemovedThroughTheViewModel() {
        val storage: DrmKeySetIdStorage = viewModel
        viewModel.insertDrmLicense(DrmPersistentLicense("kid-1", byteArrayOf(4, 2), 1_900_000_000))
        // The licence is read back through the player's storage interface. assertArrayEquals
        // compares the bytes, where assertEquals would compare array references.
        assertArrayEquals(byteArrayOf(4, 2), storage.getDrmPersistentLicense("kid-1")!!.keyId)

        viewModel.removeDrmLicense("kid-1")
        assertNull(storage.getDrmPersistentLicense("kid-1"))
    }

    @Test
    fun theLastTrackOfAnItemIsKeptAndNoneReadsAsNull() {
        // The index is saved under the Int id 7 and read under the String "7"; nothing saved reads
        // as null.
        assertNull(viewModel.getLastSelectedAudioIndex("7"))
        viewModel.saveLastSelectedAudioIndex(7, "audio-2")
        assertEquals("audio-2", viewModel.getLastSelectedAudioIndex("7"))
        viewModel.saveLastSelectedSubIndex(7, null)
        // Saving a null subtitle index also reads back as null.
        assertNull(viewModel.getLastSelectedSubIndex("7"))
    }
}
