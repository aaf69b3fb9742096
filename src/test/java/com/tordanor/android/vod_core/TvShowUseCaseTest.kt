/*
 * Drives TvShowUseCase through TvShowPresenterUI against a local MiddlewareServer. Each test sends
 * TvShowActions with graph.tvShows and then waits on one of three things: the events and paging
 * sources the graph collected, or what the server stored. The wait ends when the expected result
 * shows up, or fails. setUp builds a new VodGraph, which starts its own server, and logs in as
 * acc1; tearDown stops the graph. selectFjord is the common start: it loads the show, its two
 * seasons and the first season's episodes.
 */
package com.tordanor.android.vod_core

import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.ProgressDto
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason
import com.tordanor.android.vod_core.tv_show.entity.TvShowEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * TvShowUseCase as the app joins it (presenter, TvShowOnAction, MasterBrain, main frame, repository over the API
 * client) against the server replacement, one test per job the issue names.
 */
@RunWith(RobolectricTestRunner::class)
class TvShowUseCaseTest {
    private lateinit var graph: VodGraph
    private val fjord = TvShow(201, "Fjord Stories")
    private val boats = TvShow(202, "Paper Boats")

    @Before fun setUp() {
        graph = VodGraph()
        // Saves a server session for acc1 in prefs, so the app's calls run under acc1, the same
        // account the tests buy for and read positions of on the server.
        graph.logIn("acc1")
    }

    @After fun tearDown() = graph.stop()

    /** Selects Fjord Stories with its seasons, the first season selected and its episodes loaded. */
    private fun selectFjord() {
        graph.tvShows(TvShowAction.SelectTvShowAction(fjord, isNeedLoadEnvironment = true))
        assertEquals(listOf(2011, 2012), graph.expect<TvShowEvent.RefreshSeasonsEvent>().seasons.map { it.id })
        // expectSource matches the latest source whose ids equal the list exactly and in order, so
        // 20111 and 20112 must arrive in one source.
        graph.expectSource(TvShowEpisode::class.java, listOf(20111, 20112))
    }

    @Test
    fun episodesOfASeasonThenAnEpisodeUrl() {
        selectFjord()
        graph.tvShows(TvShowAction.RequestTvShowEpisodes(201, 2012))
        graph.expectSource(TvShowEpisode::class.java, listOf(20121))

        graph.tvShows(TvShowAction.RequestTvShowEpisodeUrl(fjord, 2012, 20121))
        val item = graph.expect<CommonEvent.VideoEvent>().playerItem
        assertEquals(MediaStatisticsType.TvSHOW, item.mediaStatisticsType)
        // The expected playback URL is the server's media URL for sample.mkv with the episode id
        // as a query, here ?episodeId=20121.
        assertEquals(graph.server.mediaUrl("sample.mkv") + "?episodeId=20121", item.getMediaUrl()?.getPlaybackUrl())
    }

    @Test
    fun aSeasonSelectWithAForeignParentIdIsIgnored() {
        selectFjord()
        // Season 2021 comes with parent 202 while 201 is selected, so it must change nothing. The
        // next select, under 201, must load season 2012's single episode.
        graph.tvShows(TvShowAction.SelectTvShowSeason(202, TvShowSeason(2021, "Season 1")))
        graph.tvShows(TvShowAction.SelectTvShowSeason(201, TvShowSeason(2012, "Season 2")))
        graph.expectSource(TvShowEpisode::class.java, listOf(20121))

        // The selected-season events are 2011, from selectFjord, and 2012; a 2021 entry would mean
        // the foreign select got through.
        val selected = graph.events.filterIsInstance<TvShowEvent.RefreshSelectedSeasonEvent>().map { it.season.id }
        assertEquals(listOf(2011, 2012), selected)
        assertEquals(2012, graph.tvShowPresenter.tvShowModel.selectedSeasonItem?.id)
    }

    @Test
    fun paymentRefreshOfAnEpisodeAndOfASeasonGivesTheirPurchaseOnceBought() {
        val season = TvShowSeason(2021, "Season 1")
        val episode = TvShowEpisode(20211, "Folded")
        // Takes the event count first and searches only later events, so each call reads its own
        // RefreshPaymentStateEvent and not one left from an earlier check.
        fun refresh(action: CommonAction.CheckPaymentStateAction): Any? {
            val mark = graph.events.size
            graph.tvShows(action)
            return graph.expect<CommonEvent.RefreshPaymentStateEvent>(mark).item
        }

        // With an episode in the action the refreshed item is that episode; without one, as in the
        // two season checks below, it is the season.
        assertNull((refresh(CommonAction.CheckPaymentStateAction(tvShow = boats, season = season, episode = episode)) as TvShowEpisode).purchaseInfo)
        graph.server.purchaseVod("acc1", "episode:20211")
        assertNotNull((refresh(CommonAction.CheckPaymentStateAction(tvShow = boats, season = season, episode = episode)) as TvShowEpisode).purchaseInfo)

        assertNull((refresh(CommonAction.CheckPaymentStateAction(tvShow = boats, season = season)) as TvShowSeason).purchaseInfo)
        graph.server.purchaseVod("acc1", "season:2021")
        assertNotNull((refresh(CommonAction.CheckPaymentStateAction(tvShow = boats, season = season)) as TvShowSeason).purchaseInfo)
        // Once all four checks are done, the main frame must not be left with user interaction
        // active.
        assertFalse(graph.mainFrame.getMainFrameModel().isUserInteractionActive)
    }

    @Test
    fun watchedProgressIsSavedAndABackSavesTheSelectedEpisodesLast() {
        selectFjord()
        val storm = TvShowEpisode(20112, "The Storm")
        graph.tvShows(TvShowAction.SelectTvShowEpisode(storm))
        graph.expect<TvShowEvent.RefreshSelectedEpisodeEvent>()

        graph.tvShows(TvShowAction.UpdateWatchedData(90_000, 1_500_000, storm, TvShowSeason(2011), fjord, false))
        // takeIf gives null until the position is 90 s, so await keeps polling until the update
        // has reached the model.
        graph.await({ "no progress" }) { graph.tvShowPresenter.tvShowModel.selectedEpisodeItem?.latestPosition?.takeIf { it == 90_000L } }
        assertEquals(90_000L, graph.server.vodPosition("acc1", "episode:20112"))

        // Back carries 120 s of 1500 s. Even without navigation a HOME screen event is expected,
        // and the 120 s must be saved for The Storm both on the server and in the model.
        graph.tvShows(TvShowAction.OnBackAction(ProgressDto(120_000, 1_500_000), isWithNavigate = false))
        graph.expect<TvShowEvent.RefreshScreenEvent> { it.navItem == NavigationItems.HOME }
        assertEquals(120_000L, graph.server.vodPosition("acc1", "episode:20112"))
        assertTrue(graph.tvShowPresenter.tvShowModel.selectedEpisodeItem?.latestPosition == 120_000L)
    }
}
