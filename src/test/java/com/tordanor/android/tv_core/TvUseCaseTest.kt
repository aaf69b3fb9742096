/*
 * Drives the live TV presenter, graph.live, with TvActions and checks what results on
 * graph.tvEvents, in the rewind engine, in the main frame model and on the server replacement, for
 * PiP start, playback URLs, blocked channels, favourites, payment and search. Every test except
 * the search test starts from pipChannels, which sends InitialPipAction and takes the list from
 * the StartPipEvent, so the channel order asserted in the first test is what the other tests'
 * indexes rely on. graph.expect and graph.await poll until a matching event or a non-null value
 * appears. The analytics engine is held statically, so tearDown resets it and stops the graph.
 */
package com.tordanor.android.tv_core

import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngine
import com.tordanor.android.base_core.domain.analytics.AnalyticsEngineProvider
import com.tordanor.android.base_core.domain.analytics.AnalyticsEvent
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.base_core.domain.tv_core.TvModel
import com.tordanor.android.tv_core.entity.TvEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Live TV through LivePresenterUI as the picture-in-picture player and the screens use it, against the server
 * replacement (TvGraph).
 */
@RunWith(RobolectricTestRunner::class)
class TvUseCaseTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own graph and
     * server state.
     */
    private val graph = TvGraph()

    @After
    fun tearDown() {
        // The provider is static, so without this the recording engine set in the search test
        // would keep receiving events in later tests.
        AnalyticsEngineProvider.analyticsEngine = null
        graph.stop()
    }

    private fun pipChannels(): List<ChannelItem> {
        graph.live.onAction(TvAction.InitialPipAction)
        // The !! fails the test at once if the StartPipEvent came without a channel list.
        return graph.expect<TvEvent.StartPipEvent>(graph.tvEvents).channels!!
    }

    @Test
    fun pipStartGivesTheChannelListThenALiveUrlThenARewindUrl() {
        val channels = pipChannels()
        // The other tests index into this order: 0 is City News, 1 Sport Plus and 3 World Sport.
        assertEquals(listOf("City News", "Sport Plus", "Kids Club", "World Sport", "Late Films"), channels.map { it.name })

        // A time of 0L gives live playback, as the isTimeShifted check below shows, and the live
        // URL names the channel by channelId.
        graph.live.onAction(TvAction.RequestChannelUrlForPip(channels[0], 0L))
        val live = graph.expect<CommonEvent.VideoEvent>(graph.tvEvents).playerItem
        assertEquals(MediaStatisticsType.TV, live.mediaStatisticsType)
        assertFalse(live.isTimeShifted)
        val liveUrl = live.getMediaUrl()!!.getPlaybackUrl()!!
        assertTrue(liveUrl, liveUrl.endsWith("channelId=1"))
        OkHttpClient().newCall(Request.Builder().url(liveUrl).build()).execute().use {
            // Fetches the live URL from the server replacement and compares its first four bytes
            // with the expected ones, masking each with 0xFF because Kotlin's Byte is signed.
            assertEquals(listOf(0x1A, 0x45, 0xDF, 0xA3), it.body!!.bytes().take(4).map { b -> b.toInt() and 0xFF })
        }
        // Waits until the rewind engine holds this channel as the real-time one, the state that
        // the rewind request below must clear.
        assertEquals(channels[0].channel, graph.await({ "still rewound" }) { graph.tv.rewindEngine.realTimeChannel })

        // One minute back, and the URL and fromSec use whole seconds, so for example a time of
        // 125_999 ms gives from=125.
        val rewindTime = System.currentTimeMillis() - 60_000
        graph.live.onAction(TvAction.RequestChannelUrlForPip(channels[0], rewindTime))
        // The predicate passes over the live VideoEvent already in the list and waits for the
        // time-shifted one.
        val rewind = graph.expect<CommonEvent.VideoEvent>(graph.tvEvents) { it.playerItem.isTimeShifted }.playerItem
        assertTrue(rewind.getMediaUrl()!!.getPlaybackUrl()!!.endsWith("from=${rewindTime / 1000}"))
        assertEquals(rewindTime / 1000, graph.tv.rewindEngine.fromSec)
        // After the rewind, continueUrl holds the earlier live URL and realTimeChannel is cleared.
        assertEquals(liveUrl, graph.tv.rewindEngine.continueUrl)
        assertNull(graph.tv.rewindEngine.realTimeChannel)
    }

    @Test
    fun aSoldChannelPlaysNothingAndAnAclBlockedOneGivesTheGeoBlockError() {
        val channels = pipChannels()
        graph.live.onAction(TvAction.RequestChannelUrlForPip(channels[1], 0L))
        // Sport Plus at index 1 is unpaid, so its request gives no VideoEvent, and the count of
        // one below shows that only the World Sport request at index 3 produced one.
        graph.live.onAction(TvAction.RequestChannelUrlForPip(channels[3], 0L))
        val blocked = graph.expect<CommonEvent.VideoEvent>(graph.tvEvents).playerItem.getMediaUrl()!!
        // The blocked channel still arrives as a VideoEvent, carrying the geo-block error code and
        // no playback URL, while the app state stays InitState instead of switching to an error
        // state.
        assertEquals(com.tordanor.android.base_core.domain.InternalErrorResult.GEO_BLOCK_CONTENT_ERROR, blocked.getErrorCode())
        assertNull(blocked.getPlaybackUrl())
        assertEquals(1, graph.tvEvents.count { it is CommonEvent.VideoEvent })
        assertTrue(graph.mainFrame.getMainFrameModel().getDomainState() is AppState.InitState)
    }

    @Test
    fun aFavouriteToggleReachesTheServer() {
        val news = pipChannels()[0]
        // Selecting the channel makes it the current item, and serviceIsCurrentItemFavorite reads
        // that item at the end.
        graph.live.onAction(TvAction.SelectChannelAction(news))
        graph.live.onAction(CommonAction.UpdateFavoriteStateAction(news, true))
        assertTrue(graph.expect<CommonEvent.FavoriteChangedEvent>(graph.tvEvents).newValue)
        // The server replacement keeps favourites per account by channel id, and City News has id
        // 1, as channelId=1 in the first test shows.
        assertEquals(setOf(1), graph.server.favouriteChannels("acc1"))
        assertTrue(graph.live.serviceIsCurrentItemFavorite())
    }

    @Test
    fun aPaymentRefreshGivesTheChannelOrTheBundleAsTheServerHasThemNow() {
        val sport = pipChannels()[1]
        assertNotNull(sport.channel.priceSettings)
        // Bundle 1 is bought on the server only, so the cached Sport Plus item keeps its price
        // settings until the payment refresh.
        graph.server.purchaseBundle("acc1", 1)

        graph.live.onAction(CommonAction.CheckPaymentStateAction(channelItem = sport))
        // The refresh gives a ChannelItem with the same id and no price settings, and it leaves
        // user interaction inactive.
        val refreshed = graph.expect<CommonEvent.RefreshPaymentStateEvent>(graph.tvEvents).item as ChannelItem
        assertEquals(sport.id, refreshed.id)
        assertNull(refreshed.channel.priceSettings)
        assertFalse(graph.mainFrame.getMainFrameModel().isUserInteractionActive)

        val bundle = BundleItem(1, "Sport Pack")
        graph.live.onAction(CommonAction.CheckPaymentStateAction(bundleItem = bundle))
        // The predicate passes over the channel's refresh event, which has the same type, and
        // waits for the bundle's own.
        graph.expect<CommonEvent.RefreshPaymentStateEvent>(graph.tvEvents) { it.item is BundleItem }
        // The purchase info is set on the same BundleItem instance that went into the action.
        assertNotNull(bundle.purchaseInfo)
    }

    @Test
    fun aSearchShowsTheMatchingChannelsAndIsReported() {
        val reported = mutableListOf<AnalyticsEvent>()
        AnalyticsEngineProvider.analyticsEngine = object : AnalyticsEngine {
            override fun onEvent(event: AnalyticsEvent) {
                // Each event is added under a lock on the list, and events are kept in the order
                // they arrive.
                synchronized(reported) { reported += event }
            }
        }
        // The lowercase query matches Sport Plus and World Sport, so the match does not depend on
        // case, and the model enters the SEARCH state.
        graph.live.onAction(CommonAction.SearchAction("sport", false))
        val page = graph.expect<TvEvent.PageContentEvent>(graph.tvEvents)
        assertEquals(listOf("Sport Plus", "World Sport"), page.channels.map { it.name })
        assertTrue(graph.tv.model.globalTvState is TvModel.GlobalTvModelState.SEARCH)
        // Exactly one Search event is reported, with the TV content type and the query as typed.
        assertEquals(listOf(AnalyticsEvent.Search(AnalyticsContentType.TV, "sport")), reported)
    }
}
