/*
 * Runs the whole app through StartApp with a stored acc1 session against the server replacement,
 * opens the PiP activity for a section, and checks what its fragment plays, how broadcast controls
 * and mode changes act on it, and which flags and stats remain once it closes. Each test calls
 * launch first: it writes the session and refresh time to preferences and points ApiClient at the
 * server before app.start, then waits for the TV player destination. app.await polls its block
 * until it gives non-null. expectPlayer uses it to require that the video URL, the media model's
 * state and the control drawer's state all agree.
 */
package com.tordanor.android.ui_mobile.pip

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.RealTimeAudioTrack
import com.tordanor.android.StartApp
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.ui_mobile.MobilePipActivity
import com.tordanor.android.ui_mobile.R
import com.tordanor.android.vod_ui.R as VodR
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.presentation.mobile.MobileMediaFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The PiP player from the launcher, signed in as acc1 (a stored session) against the server replacement: the host
 * starts MobilePipActivity for a section, whose MobilePipFragment plays the section's selection in its
 * StbMediaFragment on the player that TordanorMediaService holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class MobilePipFromLauncherTest {
    private val app = StartApp()
    /**
     * The app's rule is exposed to JUnit through this getter so that it wraps each test.
     */
    @get:Rule val rule = app.rule
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = LoginGraph.guestlessServer()

    @After
    fun tearDown() {
        app.close()
        // StatisticEngine is called on the type rather than on the app, so closing the app alone
        // does not stop its sending.
        StatisticEngine.stopStatSending()
        server.stop()
    }

    /** The app in its main state on the start channel. */
    private fun launch() {
        TordanorSharedPreferences(context).apply {
            // The saved session id stands as an earlier sign-in for acc1, and the refresh time of
            // now marks it as just refreshed.
            saveSessionId(server.createSession("acc1"))
            setLastSessionRefreshingTime(System.currentTimeMillis())
        }
        // This is set before app.start so that the API client the app builds uses the server
        // replacement.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        app.start()
        // takeIf turns any other destination into null, so the wait goes on until TV_PLAYER is
        // current.
        app.await("the start channel") { app.state()?.featureConfig?.currentNavigationDestination?.takeIf { it == NavigationItems.TV_PLAYER } }
    }

    /**
     * The PiP fragment is the nav host's primary navigation fragment, and the safe cast gives null
     * while another fragment is there, so the wait retries.
     */
    private fun MobilePipActivity.fragment(): MobilePipFragment = app.await("the PiP fragment") {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_pip) as NavHostFragment).childFragmentManager.primaryNavigationFragment as? MobilePipFragment
    }

    /** Waits until the PiP's player is in state with the URL that ends with query, and its drawer shows that state. */
    private fun MobilePipFragment.expectPlayer(query: String, state: MediaModel.PlayerState = MediaModel.PlayerState.PLAYING) =
        app.await("$state on $query") {
            // The !! fails at once if the PiP fragment has no media fragment yet, instead of
            // waiting for one.
            val media = mediaFragment!!
            // All three must hold together: the URL is the sample media plus the query, the live
            // data's player state matches, and the drawer's controls state matches by enum name.
            media.takeIf { it.tordanorVideo?.url == server.mediaUrl("sample.mkv") + "?" + query &&
                it.provideViewModel().mediaPresenter.linkMediaModelLiveData().value?.playerState == state &&
                mediaControlDrawer?.getCurrentState()?.getMediaControlsState()?.name == state.name }
        }

    /**
     * Sends the PiP controls broadcast, where the type chooses the control: in the first test,
     * type 4 leads to STOPPED on the same channel and type 8 leads to the next channel.
     */
    private fun control(type: Int) = context.sendBroadcast(Intent("ACTION_PIP_CONTROLS").putExtra("control_type", type))

    /** The PiP lists the channels it may play: Sport Plus (unpaid) is passed over, and after Kids Club come none. */
    @Test
    fun theTvPipPlaysTheStartChannelAndItsControlsPauseAndMove() {
        launch()
        // startPip opens MobilePipActivity for the TV section, and fragment() waits until its PiP
        // fragment is the primary one.
        val fragment = app.startPip(MediaStatisticsType.TV).fragment()
        fragment.expectPlayer("channelId=1")
        // For TV, the episode name view shows the playing channel's name.
        assertEquals("City News", fragment.view!!.findViewById<TextView>(VodR.id.mobile_tv_show_play_fragment_episode_name).text.toString())
        // The running flag is set while the PiP activity is up, and the finish test checks that it
        // is cleared.
        assertTrue(AppConfigProvider.config.isPipActivityRunning)

        control(4)
        fragment.expectPlayer("channelId=1", MediaModel.PlayerState.STOPPED)
        control(8)
        fragment.expectPlayer("channelId=5")
        // Next is disabled once the last channel the PiP may play is reached.
        assertFalse(fragment.mediaControlDrawer!!.getIsNextItemEnabled())
    }

    @Test
    fun aMoviePipPlaysTheSelectedMovie() {
        launch()
        // The movie is selected before the PiP starts, so the VOD PiP finds it selected when it
        // initializes.
        selectMovie(101)
        app.startPip(MediaStatisticsType.VOD).fragment().expectPlayer("movieId=101")
    }

    @Test
    fun aBlockedMovieIsNotPlayedAndTheShutterTellsWhy() {
        launch()
        // Movie 104 is geo-blocked on the server replacement, so the player gets no URL and the
        // shutter gives the reason.
        selectMovie(104)
        val fragment = app.startPip(MediaStatisticsType.VOD).fragment()
        // Waits for the shutter to become visible, and its text only has to start with the
        // geo-block message.
        val shutter = app.await("the shutter") {
            fragment.view!!.findViewById<TextView>(VodR.id.mobile_tv_show_player_video_shutter).takeIf { it.visibility == View.VISIBLE }
        }
        assertTrue(shutter.text.startsWith(context.getString(VodR.string.player_geo_content_blocked_error_mob)))
        assertEquals(null, fragment.mediaFragment!!.tordanorVideo?.url)
    }

    @Test
    fun finishPipClosesThePipActivityAndClearsTheFlags() {
        launch()
        val pip = app.startPip(MediaStatisticsType.TV)
        pip.fragment().expectPlayer("channelId=1")
        // killPipActivity is called on the host, and the PiP then finishes and clears both the
        // running flag and the stored PiP mode.
        app.host.killPipActivity()
        app.await("the PiP's end") { pip.takeIf { it.isFinishing } }
        assertFalse(AppConfigProvider.config.isPipActivityRunning)
        assertFalse(TordanorSharedPreferences(context).getIsPipMode())
    }

    /** The paused viewing's stat, still unsent, is stored when the user leaves the app, for the next start to send. */
    @Test
    fun theHostStoresTheViewingsStatWhenItStops() {
        launch()
        val pip = app.startPip(MediaStatisticsType.TV)
        val fragment = pip.fragment()
        fragment.expectPlayer("channelId=1")
        // The player is stopped first so that the viewing's stat is still unsent when the
        // activities stop.
        control(4)
        fragment.expectPlayer("channelId=1", MediaModel.PlayerState.STOPPED)
        app.host.killPipActivity()
        // The PiP is taken to destroyed, then the host is only paused and stopped, without
        // destroy, before the stored list is read from preferences.
        app.controller(pip).pause().stop().destroy()
        app.controller(app.host).pause().stop()
        val stats = TordanorSharedPreferences(context).getOldSessionStatisticData()
        // The stat for channel 1 with type TV must be among the stored ones, and the whole list is
        // printed on failure.
        assertTrue(stats.toString(), stats.any { it.mediaId == 1L && it.mediaType == MediaStatisticsType.TV })
    }

    /** The system's calls when the PiP window is expanded to the screen and made small again. */
    @Test
    fun thePipModeChangeTurnsTheScreenAndSetsThePipFlag() {
        launch()
        val pip = app.startPip(MediaStatisticsType.TV)
        // Passing false means the window is shown at full screen: the activity requests sensor
        // landscape and the PiP flag in preferences turns off, while true below brings back
        // portrait and turns it on.
        pip.onPictureInPictureModeChanged(false, pip.resources.configuration)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pip.requestedOrientation)
        assertFalse(TordanorSharedPreferences(context).getIsPipMode())
        pip.onPictureInPictureModeChanged(true, pip.resources.configuration)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, pip.requestedOrientation)
        assertTrue(TordanorSharedPreferences(context).getIsPipMode())
    }

    @Test
    fun thePhoneHostsMediaFragmentPlaysAnItemThroughItsController() {
        launch()
        // The cast holds because the host is the phone's, and provideMediaFragment gives the same
        // instance on each call, as the assertSame checks.
        val media = app.host.provideMediaFragment() as MobileMediaFragment
        val url = server.mediaUrl("sample.mkv") + "?movieId=101"
        // A VOD PlayerItem for movie 101 on the sample media is started at position 0 through the
        // fragment's controller, without any PiP.
        media.getController().startPlaying(PlayerItem("Night Chase", "VOD", MediaUrl(101, url), 101, MediaStatisticsType.VOD, false, true), 0)
        // Waits until the fragment's view model live data reports PLAYING.
        app.await("the phone's player") { media.viewModel.linkMediaModelLiveData().value?.takeIf { it.playerState == MediaModel.PlayerState.PLAYING } }
        assertSame(media, app.host.provideMediaFragment())
    }

    /** What the movie screen does: the movie is selected through the app's movies presenter. */
    private fun selectMovie(id: Int) =
        pipViewModel().apply { setCurrentFeatureNavItem(NavigationItems.MOVIE_PREVIEW) }.onAction(MovieAction.SelectMovieAction(Movie(id, ""), false))

    /** A view model over the app's presenters, as a section's screen gets it from the app's factory. */
    private fun pipViewModel(): MobilePipViewModel = MobilePipFragment().let { fragment ->
        (app.host.applicationContext as com.tordanor.android.base_ui.di.AppTordanor).subComponents.getPipComponents().providePipComponent()
            .let { it as com.tordanor.android.ui_mobile.di.pip.MobilePipSubComponent }.inject(fragment)
        // The fragment here is never attached: it is injected from the app's PiP subcomponent only
        // for its view model factory, which builds the view model over the app's own presenters.
        fragment.viewModelFactory.create(MobilePipViewModel::class.java)
    }
}
