package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.*
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus
import com.tordanor.android.base_core.domain.main_frame.*
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.live_events.LiveEventsModule
import com.tordanor.android.live_events_core.entity.LiveEventsRowContentItem
import com.tordanor.android.live_events_core.entity.PlayerMode
import com.tordanor.android.live_events_ui.presenter.LiveEventsPresenter
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_core.awaitOnMainLooper
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.MiddlewareServer

/**
 * LiveEventsUseCase as the app joins it (LiveEventsModule's repository and use case, LoginGraph's MasterBrain and main
 * frame, the presenter the screens and the PiP player use), against the server replacement, signed in as acc1.
 */
@RunWith(RobolectricTestRunner::class)
class LiveEventsUseCaseTest {
    private lateinit var server: MiddlewareServer
    private lateinit var mainFrame: MainFrameUseCase
    private lateinit var masterBrain: MasterBrain
    private lateinit var useCase: LiveEventsUseCase
    private lateinit var presenter: LiveEventsPresenter
    /**
     * SupervisorJob keeps one failed collector from cancelling the other; Unconfined runs
     * collection on the thread that emits.
     */
    private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * Copy-on-write lists, since collectors may append from the app's threads while the test reads
     * and clears them.
     */
    private val events = CopyOnWriteArrayList<Event>()
    /**
     * Every paging source the use case emits, kept in emission order.
     */
    private val sources = CopyOnWriteArrayList<PagingSource<BaseIdEntity>>()

    /** What My List's use case was told before a navigation to it. */
    private val myListEvents = CopyOnWriteArrayList<Event>()


    /**
     * Stands in for My List's use case so navigation to it can be observed without that section.
     */
    private val myList = object : BaseUseCase {
        override fun onAction(action: Action) {}
        override suspend fun onBrainEvent(event: Event) {
            myListEvents += event
        }
    }

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port.
        server = MiddlewareServer.start(0, null)
        val module = LiveEventsModule()
        // The providers read useCase only when called, so it may be assigned after the graph is
        // built, as it is below.
        val graph = LoginGraph(
            server,
            mapOf(
                NavigationItems.LIVE_EVENTS_MAIN to Provider<BaseUseCase> { useCase },
                NavigationItems.MY_LIST_MAIN to Provider<BaseUseCase> { myList },
            ),
        )
        // Signs in as acc1 by storing a session the server created; the API client below reads the
        // same preferences.
        graph.prefs.saveSessionId(server.createSession("acc1"))
        masterBrain = graph.masterBrain
        mainFrame = graph.mainFrame
        val api = ApiClient(graph.prefs)
        useCase = module.provideLiveEventsUseCase(module.provideLiveEventsRepository(api), masterBrain)
        presenter = LiveEventsPresenter(useCase)
        // UNDISPATCHED starts collecting before launch returns, so both collectors are subscribed
        // before any test sends an action.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { presenter.linkEventFlow().collect { events += it.event } }
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { useCase.linkPagingSystem().collect { sources += it } }
    }

    @After
    fun tearDown() {
        collectors.cancel()
        // StatisticEngine is global, so its sending is stopped before the server goes away.
        StatisticEngine.stopStatSending()
        server.stop()
    }

    private fun <T : Any> await(failure: () -> String, value: () -> T?): T = awaitOnMainLooper(failure, value)

    private fun send(action: Action) = presenter.onAction(action)

    private fun brain(action: BrainAction) = runBlocking { masterBrain.onAction(action) }

    /**
     * Returns the first recorded event of type E that passes test, searching everything since the
     * last clear.
     */
    private inline fun <reified E : Event> expectEvent(crossinline test: (E) -> Boolean = { true }): E =
        await({ "events: $events" }) { events.filterIsInstance<E>().firstOrNull(test) }

    private fun expectVideo(): PlayerItem = expectEvent<CommonEvent.VideoEvent>().playerItem

    /** Selects the event and waits until the selection has been made. */
    private fun select(liveEvent: LiveEvent) {
        send(LiveEventsAction.SelectItemAction(liveEvent))
        expectEvent<LiveEventsEvent.RefreshSelectedItemEvent> { it.liveEvent == liveEvent }
        // Clearing here keeps later expectations from matching this selection's events.
        events.clear()
    }

    private fun destination() = mainFrame.getMainFrameModel().getDomainState().featureConfig?.currentNavigationDestination

    /**
     * lastOrNull takes the most recently emitted source for LiveEvent items.
     */
    private fun listSource() = sources.lastOrNull { it.retrieveClass() == LiveEvent::class.java }

    /** Waits for the event list to hold the names. */
    private fun expectList(vararg names: String): List<LiveEvent> =
        await({ "list: ${listSource()?.dataList}" }) {
            // Null until the names match in order, so await keeps polling.
            listSource()?.dataList?.filterIsInstance<LiveEvent>()?.takeIf { list -> list.map { it.name } == names.toList() }
        }

    private fun rowsSource() = sources.lastOrNull { it.retrieveClass() == LiveEventsRowContentItem::class.java }

    /** The home screen opens live events on the main screen, as its menu does. */
    private fun enterFromHome() {
        // The model setup rides inside NavigateAction rather than being sent on its own.
        val setup = LiveEventsAction.UpdateModelAction(LiveEventsState.Main(), null, NavigationItems.HOME, false)
        brain(BrainAction.NavigateAction(NavigationItems.HOME, NavigationItems.LIVE_EVENTS_MAIN, NavigationItems.LIVE_EVENTS_MAIN, setup))
    }

    /** From the main screen to the list of events live now or soon, which then starts. */
    private fun openList(): List<LiveEvent> {
        enterFromHome()
        val list = LiveEventsState.EventList(LiveEventStatus.LIVE_SOON, SourceDataType.DefaultType, "")
        send(LiveEventsAction.UpdateModelAction(list, null, NavigationItems.LIVE_EVENTS_MAIN, true))
        // The list screen is started only once navigation has reached LIVE_EVENTS_LIST.
        await({ "destination ${destination()}" }) { destination().takeIf { it == NavigationItems.LIVE_EVENTS_LIST } }
        send(LiveEventsAction.InitialAction)
        // Four events live or soon for acc1, in the server's order.
        return expectList("Summer Concert", "Cup Final", "Derby Night", "Jazz Evening")
    }

    @Test
    fun startGivesTheRowsAndAPageOfEvents() {
        enterFromHome()
        send(LiveEventsAction.InitialAction)
        expectEvent<LiveEventsEvent.StartEvent>()
        val rows = await({ "rows: ${rowsSource()?.dataList}" }) {
            // Waits until the rows source holds all three rows.
            rowsSource()?.dataList?.filterIsInstance<LiveEventsRowContentItem<*>>()?.takeIf { it.size == 3 }
        }
        // Rows keep the server's order, and a row with no events, Talks, is still listed.
        assertEquals(
            listOf(
                "Football" to listOf("Cup Final", "Derby Night"),
                "Concerts" to listOf("Summer Concert", "Jazz Evening"),
                "Talks" to emptyList(),
            ),
            rows.map { row -> row.row.name to row.items.map { (it as LiveEvent).name } }
        )

        val list = openList()
        // Only Derby Night is a favourite for this account.
        assertEquals(listOf(false, false, true, false), list.map { it.isFavorite })
        // Opening the list leaves the rows source as it was.
        assertEquals(3, rowsSource()?.dataList?.size)
    }

    @Test
    fun statusChangeReloadsTheList() {
        select(openList()[1])
        // Switching to past events reloads the list and clears the selection.
        send(LiveEventsAction.RefreshDataAction(LiveEventsState.EventList(LiveEventStatus.PAST, SourceDataType.DefaultType, "")))
        expectList("Open Talk", "League Review")
        assertNull(presenter.model.selectedItem)
    }

    @Test
    fun selectedEventsLiveUrlGivesALiveEventVideo() {
        val list = openList()
        select(list[1])
        // Asks for the selected event's live stream.
        send(LiveEventsAction.SelectLiveMode)
        val item = expectVideo()
        assertEquals(MediaStatisticsType.LIVE_EVENT, item.mediaStatisticsType)
        assertEquals("Cup Final", item.videoName)
        assertEquals(1L, item.dataId)
        // The live URL carries only the event id, with no start time.
        assertTrue(item.getMediaUrl()?.getPlaybackUrl()!!.endsWith("/media/sample.mkv?liveEventId=1"))
        assertFalse(item.isFromStart)
        expectEvent<LiveEventsEvent.RefreshPlayerMode> { it.mode == PlayerMode.Live }

        // An event the account has not bought gets no stream; the refusal is not the main frame's to show.
        select(list[0])
        // select cleared the earlier events, so expectVideo returns this request's VideoEvent and
        // not Cup Final's.
        send(CommonAction.RequestUrlAction(list[0].id))
        assertNull(expectVideo().getMediaUrl())
        assertTrue(mainFrame.getMainFrameModel().getDomainState() is AppState.MainState)
    }

    @Test
    fun rewindUrlStartsFromTheGivenTime() {
        select(openList()[1])
        // Ten minutes ago, in milliseconds.
        val startTime = System.currentTimeMillis() - 10 * 60_000L
        send(LiveEventsAction.SelectRewindMode(true, startTime))
        val item = expectVideo()
        assertTrue(item.isFromStart)
        // from= is the start time in seconds: startTime / 1000 with the remainder dropped.
        assertTrue(item.getMediaUrl()?.getPlaybackUrl()!!.endsWith("liveEventId=1&from=${startTime / 1000}"))
        expectEvent<LiveEventsEvent.RefreshPlayerMode> { it.mode == PlayerMode.Rewind }

        // Clears the first VideoEvent so the next expectVideo sees the rewind's.
        events.clear()
        send(LiveEventsAction.RewindToAction(startTime + 60_000L))
        // Rewinding 60,000 ms later moves from= by 60 s.
        assertTrue(expectVideo().getMediaUrl()?.getPlaybackUrl()!!.endsWith("&from=${startTime / 1000 + 60}"))
    }

    @Test
    fun pipAsksTheUrlOfTheGivenEvent() {
        // A PiP request names its event directly, without any selection or list.
        send(LiveEventsAction.RequestUrlForPip(LiveEvent(id = 1, name = "Cup Final")))
        val item = expectVideo()
        assertEquals("Cup Final", item.videoName)
        assertTrue(item.getMediaUrl()?.getPlaybackUrl()!!.endsWith("liveEventId=1"))
        assertNull(presenter.model.selectedItem)
    }

    @Test
    fun searchFromTheMainScreenListsTheMatchingEvents() {
        enterFromHome()
        // A search from the main screen moves to LIVE_EVENTS_SEARCH and lists matches for the
        // query.
        send(CommonAction.SearchAction("concert", false, NavigationItems.LIVE_EVENTS_MAIN))
        expectEvent<LiveEventsEvent.RefreshScreenEvent> { it.navItem == NavigationItems.LIVE_EVENTS_SEARCH }
        expectList("Summer Concert")
        // The search state keeps LIVE_SOON, the status of the main screen.
        assertEquals(LiveEventsState.Search(SourceDataType.SearchType, "concert", LiveEventStatus.LIVE_SOON), presenter.model.state)
    }

    @Test
    fun backReturnsInsideLiveEventsAndToMyList() {
        enterFromHome()
        send(CommonAction.SearchAction("concert", false, NavigationItems.LIVE_EVENTS_MAIN))
        expectList("Summer Concert")
        send(LiveEventsAction.OnBackAction(null, true))
        await({ "navigation ${mainFrame.getMainFrameModel().getDomainState().featureConfig}" }) {
            mainFrame.getMainFrameModel().getDomainState().featureConfig
                ?.takeIf { it.previous == NavigationItems.LIVE_EVENTS_SEARCH && it.currentNavigationDestination == NavigationItems.LIVE_EVENTS_MAIN }
        }
        // A phone's main screen keeps showing the search.
        assertEquals(LiveEventsState.Main(LiveEventStatus.LIVE_SOON, SourceDataType.SearchType, "concert"), presenter.model.state)
        // previousGlobalState still holds HOME from enterFromHome.
        assertEquals(NavigationItems.HOME, presenter.model.previousGlobalState)

        // My List opens the account's own events; back returns there with the selection.
        val own = LiveEventsState.EventList(null, SourceDataType.LiveEventsPurchasedType, "")
        // My List's events are the ones the account bought, through LiveEventsPurchasedType.
        val setup = LiveEventsAction.UpdateModelAction(own, null, NavigationItems.MY_LIST_MAIN, false)
        brain(BrainAction.NavigateAction(NavigationItems.MY_LIST_MAIN, NavigationItems.LIVE_EVENTS_LIST, NavigationItems.LIVE_EVENTS_MAIN, setup))
        send(LiveEventsAction.InitialAction)
        // acc1 has bought only Derby Night.
        val derby = expectList("Derby Night").single()
        // Back from a list entered from My List returns there and passes the given event along.
        send(LiveEventsAction.OnBackAction(derby, true))
        await({ "destination ${destination()}" }) { destination().takeIf { it == NavigationItems.MY_LIST_MAIN } }
        // My List gets exactly one event before the navigation: a setup that selects Derby Night
        // in its purchased list.
        assertEquals(
            BrainEvent.PreNavigationSetupEvent(CommonAction.SelectAction(SourceDataType.LiveEventsPurchasedType, derby)),
            myListEvents.single()
        )
    }

    @Test
    fun failedPagesReachTheMainFrameAndThePagingGetsErrorPages() {
        openList()
        // Binds a free port and closes it at once, so requests to that port fail to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The API client's later requests go to the closed port, as the NETWORK_EXCEPTION below
        // shows.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:$closedPort")
        send(LiveEventsAction.RefreshDataAction(LiveEventsState.EventList(LiveEventStatus.PAST, SourceDataType.DefaultType, "")))
        // failedPage 0 means the first page of the reload failed.
        await({ "list failed page ${listSource()?.failedPage}" }) { listSource()?.failedPage?.takeIf { it == 0 } }
        // The same failure also reaches the main frame as an ErrorState.
        val state = await({ "state ${mainFrame.getMainFrameModel().getDomainState()}" }) {
            mainFrame.getMainFrameModel().getDomainState() as? AppState.ErrorState
        }
        assertEquals(InternalErrorResult.NETWORK_EXCEPTION, (state.dataResult.requestStatus as RequestStatus.ERROR).internalError)

        // The rows of the main screen too.
        enterFromHome()
        send(LiveEventsAction.InitialAction)
        // The main screen's rows source fails on its first page as well.
        await({ "rows failed page ${rowsSource()?.failedPage}" }) { rowsSource()?.failedPage?.takeIf { it == 0 } }
    }

    @Test
    fun paymentRefreshGivesTheEventAsTheServerHasIt() {
        // Sends only the id; the returned event is filled from the server.
        send(CommonAction.CheckPaymentStateAction(liveEvent = LiveEvent(id = 2)))
        val event = expectEvent<CommonEvent.RefreshPaymentStateEvent>().item as LiveEvent
        assertEquals("Derby Night", event.name)
        assertTrue(event.isFavorite)
    }

    @Test
    fun logoutClearsLiveEvents() {
        select(openList()[1])
        // Changing provider logs out.
        brain(BrainAction.ChangeProviderAction)
        assertEquals(LiveEventsState.Main(), presenter.model.state)
        assertNull(presenter.model.selectedItem)
        assertNull(presenter.model.previousGlobalState)
        // An empty replay cache means a new subscriber gets none of the old paging sources.
        assertTrue(useCase.linkPagingSystem().replayCache.isEmpty())
        assertTrue(mainFrame.getMainFrameModel().getDomainState() is AppState.LoginState)
    }
}
