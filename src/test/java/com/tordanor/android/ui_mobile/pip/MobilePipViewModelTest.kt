/*
 * Builds MobilePipViewModel through its generated factory over presenters from TvGraph, VodGraph
 * and a live events presenter, then checks what it plays on start and as it steps between items in
 * each section. pip keeps the fragment's order of calls: it sets the feature, defines the feature
 * flow, starts collecting pipEventFlow into events, and then initializes, so the first event is
 * not missed. Each test first makes its selection through the feature's own presenter and waits
 * until the model holds it, because the PiP reads that selection when it starts. expectUrl counts
 * events from one, and pip clears events, so the count restarts for each view model.
 */
package com.tordanor.android.ui_mobile.pip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactory
import com.tordanor.android.catchup_core.entity.CatchupAction
import com.tordanor.android.catchup_core.entity.CatchupEvent
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.live_events.LiveEventsModule
import com.tordanor.android.live_events_core.LiveEventsAction
import com.tordanor.android.live_events_core.entity.LiveEventsRowContentItem
import com.tordanor.android.live_events_ui.presenter.LiveEventsPresenter
import com.tordanor.android.tv_core.TvGraph
import com.tordanor.android.tv_core.entity.TvEvent
import com.tordanor.android.vod_core.VodGraph
import com.tordanor.android.vod_core.movies.entity.MovieEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MobilePipViewModel as MobilePipViewModel_Factory builds it over the five presenters and their use cases (TvGraph,
 * VodGraph and LiveEventsModule's use case), against the server replacement, signed in as acc1. Each selection is
 * made through the feature's own actions; the PiP start is the fragment's: the feature, defineFeatureFlow, a
 * collector on pipEventFlow, initialize().
 */
@RunWith(RobolectricTestRunner::class)
class MobilePipViewModelTest {
    private val tv = TvGraph()
    /**
     * VodGraph is given the TV graph's server, so both sets of presenters see the same accounts
     * and media.
     */
    private val vod = VodGraph(tv.server)
    /**
     * The live events use case comes from the module's provider methods, over an ApiClient on the
     * TV graph's preferences and the graph's MasterBrain.
     */
    private val liveEvents = LiveEventsModule().let { it.provideLiveEventsUseCase(it.provideLiveEventsRepository(ApiClient(tv.prefs)), tv.masterBrain) }
    private val liveEventsPresenter = LiveEventsPresenter(liveEvents)
    /**
     * Each pip call adds its store here, and tearDown clears them all so that every view model
     * made is cleared.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * Unconfined runs each collector on the launching thread up to its first suspension, so
     * collection is active before initialize runs, and SupervisorJob keeps one collector's failure
     * from cancelling the others.
     */
    private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    /** What the last PiP gave on pipEventFlow. */
    private val events = CopyOnWriteArrayList<Event>()

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        collectors.cancel()
        vod.stop()
        tv.stop()
    }

    private fun pip(feature: NavigationItems): MobilePipViewModel {
        // The providers are lambdas over the same presenters, so each factory.get() builds a new
        // view model on shared presenters.
        val factory = MobilePipViewModel_Factory.create(
            { vod.tvShowPresenter }, { vod.moviesPresenter }, { tv.live }, { tv.catchupPresenter }, { liveEventsPresenter },
        )
        val store = ViewModelStore().also { stores += it }
        // The map is keyed by class, and its provider is asked only when the store holds no view
        // model yet.
        val viewModelFactory = ViewModelFactory(mapOf(MobilePipViewModel::class.java to Provider<ViewModel> { factory.get() }))
        // Each call uses a new store, so each pip gives a new view model and never a cached one.
        val viewModel = ViewModelProvider(store, viewModelFactory)[MobilePipViewModel::class.java]
        // Events are cleared before the new view model's flow is collected, so expectUrl(1) refers
        // to this PiP's first event.
        events.clear()
        viewModel.setCurrentFeatureNavItem(feature)
        viewModel.defineFeatureFlow()
        // Collection starts before initialize, which emits the first VideoEvent.
        collectors.launch { viewModel.linkPipEventFlow().collect { events += it } }
        viewModel.initialize()
        return viewModel
    }

    /** The playback URL of the count-th event, which must be a VideoEvent. */
    private fun expectUrl(count: Int): String {
        // getOrNull gives null until count events have arrived, so await keeps waiting:
        // expectUrl(2), for example, waits for a second event and fails if that event is no
        // VideoEvent.
        val event = tv.await({ "PiP events: $events" }) { events.getOrNull(count - 1) }
        return (event as CommonEvent.VideoEvent).playerItem.getMediaUrl()!!.getPlaybackUrl()!!
    }

    @Test
    fun catchupTvShowAndLiveEventStartsPlayTheSelectedItem() {
        tv.catchupPresenter.onAction(CatchupAction.InitialAction)
        // The last date and then its last programme are taken, so the PiP starts at the end of the
        // day's list.
        val day = tv.expect<CatchupEvent.StartEvent>(tv.catchupEvents).dateList.last()
        tv.catchupPresenter.onAction(CatchupAction.SelectCatchupDateAction(day))
        val programme = tv.expect<CatchupEvent.RefreshProgramsEvent>(tv.catchupEvents).programs.last()
        tv.catchupPresenter.onAction(CatchupAction.SelectProgramAction(programme))
        // The wait ends only once the model holds this programme, since the PiP reads
        // selectedProgramme when it starts.
        tv.await({ "not selected" }) { tv.catchupPresenter.model.selectedProgramme?.takeIf { it == programme } }
        var viewModel = pip(NavigationItems.CATCH_UP_PLAYER)
        assertTrue(expectUrl(1).startsWith(tv.server.mediaUrl("sample.mkv") + "?programmeId=${programme.id}"))
        tv.await({ "no programme list" }) { viewModel.catchupList }
        // The last programme of the day has a previous programme and no next one.
        assertTrue(viewModel.isPrevItemEnabled())
        assertFalse(viewModel.isNextItemEnabled())

        vod.tvShows(TvShowAction.SelectTvShowAction(TvShow(201, "Fjord Stories"), isNeedLoadEnvironment = true))
        // expectSource waits for paging data holding these episode ids in this order.
        val episodes = vod.expectSource(TvShowEpisode::class.java, listOf(20111, 20112))
        vod.tvShows(TvShowAction.SelectTvShowEpisode(episodes.dataList[0] as TvShowEpisode))
        // The PiP reads selectedEpisodeItem when it starts, so the episode must be in the model
        // first.
        vod.await({ "no episode" }) { vod.tvShowPresenter.tvShowModel.selectedEpisodeItem }
        viewModel = pip(NavigationItems.TV_SHOW_PREVIEW)
        assertEquals(tv.server.mediaUrl("sample.mkv") + "?episodeId=20111", expectUrl(1))
        tv.await({ "no episode list" }) { viewModel.tvShowPagingSource }
        // The first of the two episodes has a next one and no previous one.
        assertFalse(viewModel.isPrevItemEnabled())
        assertTrue(viewModel.isNextItemEnabled())

        liveEventsPresenter.onAction(LiveEventsAction.InitialAction)
        // Takes the first item of the first row in the latest paging data, which stays null until
        // rows have loaded with the expected types.
        val cupFinal = tv.await({ "no rows" }) {
            (liveEvents.linkPagingSystem().replayCache.lastOrNull()?.dataList?.firstOrNull() as? LiveEventsRowContentItem<*>)?.items?.firstOrNull() as? LiveEvent
        }
        liveEventsPresenter.onAction(LiveEventsAction.SelectItemAction(cupFinal))
        tv.await({ "no live event" }) { liveEventsPresenter.model.selectedItem }
        viewModel = pip(NavigationItems.LIVE_EVENTS_PREVIEW)
        assertTrue(expectUrl(1).endsWith("/media/sample.mkv?liveEventId=${cupFinal.id}"))
        // A live event has no next item.
        assertFalse(viewModel.isNextItemEnabled())
    }

    @Test
    fun tvNextAndPreviousWalkTheFreeChannelsAndKeepTheRewindForTheFirstOnly() {
        tv.live.onAction(TvAction.InitialPipAction)
        val channels = tv.expect<TvEvent.StartPipEvent>(tv.tvEvents).channels!!
        // On the TV player, the selection plays the channel.
        tv.live.onAction(TvAction.SelectChannelAction(channels[0]))
        tv.expect<CommonEvent.VideoEvent>(tv.tvEvents)
        val viewModel = pip(NavigationItems.TV_PLAYER)
        assertTrue(expectUrl(1).endsWith("channelId=1"))
        // Of the five channels only two are listed, and moving next from City News plays
        // channelId=5, so the second listed channel has id 5.
        assertEquals(listOf("City News", "Kids Club"), viewModel.tvChannels?.map { it.name })
        assertFalse(viewModel.isPrevItemEnabled())
        assertTrue(viewModel.isNextItemEnabled())

        // The position the PiP was opened at on the first channel.
        val rewindTime = System.currentTimeMillis() - 60_000
        // The rewind time is set while the first channel is selected: going back to it later plays
        // from that position in whole seconds, while the other channel plays live.
        viewModel.tvRewindTime = rewindTime
        viewModel.moveToNext()
        assertTrue(expectUrl(2).endsWith("channelId=5"))
        assertTrue(viewModel.isPrevItemEnabled())
        assertFalse(viewModel.isNextItemEnabled())
        viewModel.moveToNext()
        // At the end of the list the second moveToNext emits nothing, so the step back is the
        // third event, as the size check of 3 confirms.
        viewModel.moveToPrevious()
        assertTrue(expectUrl(3).endsWith("from=${rewindTime / 1000}"))
        assertEquals("City News", viewModel.selectedTvChannel?.name)
        assertEquals(3, events.size)
    }

    @Test
    fun movieNextAndPreviousWalkTheFreeMoviesOfTheList() {
        vod.movies(MovieAction.SelectMovieAction(Movie(101, "Night Chase"), false))
        vod.expect<MovieEvent.RefreshSelectedMovieEvent>()
        val viewModel = pip(NavigationItems.MOVIE_PREVIEW)
        // Each expected URL is this prefix followed by the movie id.
        val url = tv.server.mediaUrl("sample.mkv") + "?movieId="
        assertEquals(url + 101, expectUrl(1))
        // Only movies 101, 103 and 106 of the six are in the list, and the ids are read with ?.
        // because items may be null.
        assertEquals(listOf(101, 103, 106), tv.await({ "no list" }) { viewModel.moviePagingSource }.map { it?.id })
        assertFalse(viewModel.isPrevItemEnabled())
        assertTrue(viewModel.isNextItemEnabled())

        // Each move emits exactly one VideoEvent, so the step back from 106 is the fourth event.
        viewModel.moveToNext()
        assertEquals(url + 103, expectUrl(2))
        viewModel.moveToNext()
        assertEquals(url + 106, expectUrl(3))
        assertTrue(viewModel.isPrevItemEnabled())
        assertFalse(viewModel.isNextItemEnabled())
        viewModel.moveToPrevious()
        assertEquals(url + 103, expectUrl(4))
    }
}
