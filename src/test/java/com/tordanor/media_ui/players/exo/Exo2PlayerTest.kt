/*
 * Plays media through a real TordanorVideo and ExoPlayer under Robolectric, against a local
 * MiddlewareServer, and checks the PlayerState sequence its MediaListener receives. setUp starts
 * the server, sets the system provider before the video is built, and sets the player up with
 * Widevine as its only scheme. It then attaches a listener that records every state and error pair
 * and keeps the latest track map. Each test calls play, which clears the recorded states, then
 * runUntil, which steps the main looper until a condition holds. tearDown releases the player and
 * stops the server.
 */
package com.tordanor.media_ui.players.exo

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmEntity
import com.tordanor.android.base_core.domain.DrmList
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.media_core.DrmScheme
import com.tordanor.media_core.MediaModel.PlayerState
import com.tordanor.media_ui.R
import com.tordanor.media_ui.players.DrmResult
import com.tordanor.media_ui.players.MediaListener
import com.tordanor.media_ui.players.TordanorVideo
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.MiddlewareServer

/**
 * Exo2Player as the media screens join it: a TordanorVideo plays the server replacement's stream file through
 * the real ExoPlayer and reports to its MediaListener.
 */
@RunWith(RobolectricTestRunner::class)
class Exo2PlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: MiddlewareServer
    private lateinit var video: TordanorVideo
    private val states = mutableListOf<Pair<PlayerState, String?>>()
    private var tracks: HashMap<TrackType, List<Track>>? = null

    @Before
    fun setUp() {
        server = MiddlewareServer.start(0, null)
        AppConfigProvider.config.systemProvider = AppSystemProvider(context)
        video = TordanorVideo(context)
        // Widevine is the only scheme allowed here, which is why a PlayReady-only licence is
        // refused as not supported by the device.
        video.setupPlayer(null, true, setOf(DrmScheme.WIDEVINE), null, null, false)
        video.mediaListener = object : MediaListener {
            override fun refreshMediaModel(state: PlayerState, error: String?, map: HashMap<TrackType, List<Track>>?, drm: DrmResult?) {
                states += state to error
                // A null map leaves the previous one in place, so the track test still sees the
                // tracks after later state reports.
                if (map != null) tracks = map
            }
        }
    }

    @After
    fun tearDown() {
        video.releasePlayer()
        server.stop()
    }

    private fun play(url: String?, drm: DrmList? = null) {
        // Clearing first limits lastState and the error counts to this playback.
        states.clear()
        // Going by the ten-argument call in MediaPresenterImplTest, -1 is the seek position, 7 the
        // media id and true means play when ready.
        video.playUrl(url, -1, 7, MediaStatisticsType.VOD, drm, true, null, null, null, null)
    }

    /** Runs the main looper (ExoPlayer's) in small steps while the loads run, until done or 20 s pass. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out; states $states", System.currentTimeMillis() < end)
            // idleFor moves the looper clock 10 ms and runs what falls due. The 2 ms sleep lets
            // the loader threads progress in real time. The 20 s limit is wall-clock time, not
            // looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun lastState() = states.lastOrNull()?.first

    @Test
    fun playsTheServerStreamAndFollowsPauseContinueSeekAndStop() {
        play(server.mediaUrl("sample.mkv"))
        runUntil { lastState() == PlayerState.PLAYING }
        // A PREPEARING state must have been reported on the way to PLAYING.
        assertTrue(states.any { it.first == PlayerState.PREPEARING })

        video.pauseVideo(null)
        // A pause is reported as STOPPED.
        runUntil { lastState() == PlayerState.STOPPED }
        video.continueVideo(null)
        runUntil { lastState() == PlayerState.PLAYING }

        video.seekToPosition(6000)
        runUntil { lastState() == PlayerState.PLAYING && (video.currentPosition ?: 0) >= 6000 }

        video.stopVideo(null)
        // Stopping ends in IDLE and also clears the URL and readiness.
        runUntil { lastState() == PlayerState.IDLE }
        assertNull(video.url)
        assertEquals(false, video.isReady)
    }

    @Test
    fun aNullOrUnreachableUrlEndsInError() {
        play(null)
        // A null URL fails at once, before the looper runs.
        assertEquals(PlayerState.ERROR, lastState())

        // Binding port 0 and closing the socket leaves a local port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        play("http://127.0.0.1:$closedPort/media/sample.mkv")
        runUntil { states.any { it.first == PlayerState.ERROR } }
    }

    /** A stream the server refuses, and an answer that is no media, are prepared again once, then stay errors. */
    @Test
    fun aLastingErrorIsPreparedAgainOnceThenStaysAnError() {
        listOf(server.mediaUrl("missing.mkv"), server.baseUrl() + "/api/social").forEach { url ->
            play(url)
            // Waits for the second ERROR, then lets 15 s of looper time pass (at 10 ms a step, at
            // least 1500 steps) and checks that no third error came.
            runUntil { states.count { it.first == PlayerState.ERROR } == 2 }
            val end = SystemClock.uptimeMillis() + 15_000
            runUntil { SystemClock.uptimeMillis() >= end }
            assertEquals(url, 2, states.count { it.first == PlayerState.ERROR })
        }
    }

    @Test
    fun drmWithoutAUsableSchemeOrOverUdpWithoutMarlinIsRefused() {
        val license = DrmEntity("PROVIDER", server.baseUrl() + "/license", "", "", null)
        play(server.mediaUrl("sample.mkv"), DrmList(mapOf(DrmScheme.PLAYREADY.name to license)))
        // The refusal is reported synchronously, so the last state is checked without running the
        // looper.
        assertEquals(PlayerState.ERROR to context.getString(R.string.drm_not_supported_by_device), states.last())

        play("udp://239.0.0.1:1234", DrmList(mapOf(DrmScheme.WIDEVINE.name to license)))
        assertEquals(PlayerState.ERROR to context.getString(R.string.drm_error), states.last())
    }

    @Test
    fun theTrackMapListsBothAudioTracksAndSelectingOneMovesTheSelection() {
        play(server.mediaUrl("sample.mkv"))
        // Waits until a selected audio track is reported, so there is an unselected one to pick.
        runUntil { lastState() == PlayerState.PLAYING && tracks?.get(TrackType.AUDIO)?.any { it.isSelected } == true }
        val audio = tracks!![TrackType.AUDIO]!!
        assertEquals(listOf("English", "Norsk"), audio.map { it.caption })
        assertEquals(listOf("English subtitles"), tracks!![TrackType.TEXT]!!.map { it.caption })

        val other = audio.first { !it.isSelected }
        video.selectTrack(other)
        // The switch counts once exactly one audio track is selected and it has the picked track's
        // uniqueIndex.
        runUntil { tracks!![TrackType.AUDIO]!!.single { it.isSelected }.uniqueIndex == other.uniqueIndex }
    }
}
