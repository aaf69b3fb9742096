/*
 * Drives MainFrameUseCase through startup, session refresh, navigation and statistics under
 * Robolectric, against a MiddlewareServer that ApiClient reaches through a system property. Each
 * test builds a fresh graph in setUp, and MasterBrain gets a lambda for the use case because the
 * two refer to each other. Tests send actions and then poll the main frame model's domain state,
 * since that state changes after onAction returns. Fake sections record each brain event they
 * receive, so navigation side effects can be checked in order.
 */
package com.tordanor.android.base_core.domain.main_frame

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_core.PinCodeLockedUtils
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.R
import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.DbModule
import com.tordanor.android.repository.MainFrameRepositoryImpl
import com.tordanor.android.repository.TVRepositoryImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.MiddlewareServer
import java.net.ServerSocket
import javax.inject.Provider

/**
 * The main frame as the app joins it: MainFrameUseCase with MasterBrain, the repositories over the API client
 * and SharedPreferences, against the server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MainFrameUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: MiddlewareServer
    private lateinit var prefs: TordanorSharedPreferences
    private lateinit var useCase: MainFrameUseCase
    /**
     * The fake sections write to this list and the test thread reads it; every access is
     * synchronized on the list.
     */
    private val brainEvents = mutableListOf<Pair<NavigationItems, Event>>()

    /**
     * Pairs a section with a Provider that returns a new stub on each call. The stub ignores
     * actions and records brain events tagged with its section.
     */
    private fun section(item: NavigationItems) = item to Provider<BaseUseCase> {
        object : BaseUseCase {
            override fun onAction(action: com.tordanor.android.base_core.domain.Action) {}
            override suspend fun onBrainEvent(event: Event) {
                synchronized(brainEvents) { brainEvents += item to event }
            }
        }
    }

    @Before
    fun setUp() {
        // Port 0 lets the server take a free port. Its base URL is then published through the
        // property that ApiClient is pointed at.
        server = MiddlewareServer.start(0, null)
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        AppConfigProvider.config.systemProvider = AppSystemProvider(context)
        prefs = TordanorSharedPreferences(context)
        val apiClient = ApiClient(prefs)
        val repository = MainFrameRepositoryImpl(prefs, apiClient)
        // StatisticEngine is global. The repository set here receives gathered statistics, and
        // tearDown stops the sending.
        StatisticEngine.setRepository(repository)
        // The lateinit local breaks the cycle: the lambda given to MasterBrain returns mainFrame,
        // which is assigned just below.
        lateinit var mainFrame: MainFrameUseCase
        val masterBrain = MasterBrain(
            { mainFrame },
            mapOf(section(NavigationItems.VOD), section(NavigationItems.MOVIE_MAIN), section(NavigationItems.TV_SHOW))
        )
        mainFrame = MainFrameUseCase(repository, masterBrain, TVRepositoryImpl(apiClient), MediaDataSourceImpl(DbModule(context).provideDatabase().drmPersistentLicenseDao(), prefs))
        useCase = mainFrame
    }

    @After
    fun tearDown() {
        // The engine is global and outlives the test, so it is stopped before the server goes
        // away.
        StatisticEngine.stopStatSending()
        server.stop()
    }

    private fun start() {
        // Starts the app as the app does: PreStartAction, then StartAction.
        useCase.onAction(MainFrameAction.PreStartAction)
        useCase.onAction(MainFrameAction.StartAction)
    }

    /**
     * Polls every 20 ms until the predicate holds or the timeout passes, then fails with the last
     * state seen. With the default 15_000 ms that is at most about 750 polls.
     */
    private fun awaitState(timeoutMillis: Long = 15_000, predicate: (AppState) -> Boolean): AppState {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            val state = useCase.getMainFrameModel().getDomainState()
            if (predicate(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("state is ${useCase.getMainFrameModel().getDomainState()}")
    }

    private fun startLoggedIn(accountId: String = "acc1"): AppState {
        // A server-side session with a refresh time of now lets startup reach MainState without
        // refreshing the session.
        prefs.saveSessionId(server.createSession(accountId))
        prefs.setLastSessionRefreshingTime(System.currentTimeMillis())
        start()
        return awaitState { it is AppState.MainState }
    }

    @Test
    fun startWithNoStoredSessionOpensLogin() {
        start()
        // Any state past InitState ends the wait, so a wrong state fails the assertion instead of
        // timing out.
        val state = awaitState { it !is AppState.InitState }
        assertTrue(state is AppState.LoginState)
        assertEquals(NavigationItems.LOGIN, state.featureConfig?.currentNavigationDestination)
        assertFalse(useCase.getMainFrameModel().isNavigationCanBeShow)
    }

    @Test
    fun startWithValidSessionOpensTheSections() {
        val state = startLoggedIn()
        assertEquals(NavigationItems.HOME, state.featureConfig?.currentNavigationDestination)
        assertTrue(useCase.getMainFrameModel().isNavigationCanBeShow)
    }

    @Test
    fun sessionIsRefreshedWhenItsPeriodHasPassedAndAnExpiredOneOpensLogin() {
        val oldSession = server.createSession("acc1")
        prefs.saveSessionId(oldSession)
        // A refresh time of 0 is as old as possible, so the refresh period has passed and
        // StartAction must replace the session id.
        prefs.setLastSessionRefreshingTime(0)
        start()
        awaitState { it is AppState.MainState }
        assertNotEquals(oldSession, prefs.getSessionId())
        assertTrue(prefs.getLastSessionRefreshing() > 0)

        // Expiring the refreshed session on the server makes the next StartAction end in
        // LoginState.
        server.expireSession(prefs.getSessionId())
        useCase.onAction(MainFrameAction.StartAction)
        awaitState { it is AppState.LoginState }
    }

    @Test
    fun serverNotAnsweringGivesTheErrorStateWithTheConnectionMessage() {
        // Nothing accepts on this listening socket, so requests connect but get no answer and end
        // in a socket timeout; the 30 s wait allows for that. use closes the socket afterwards.
        ServerSocket(0).use { silent ->
            System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:${silent.localPort}")
            useCase.onAction(MainFrameAction.StartAction)
            val state = awaitState(30_000) { it !is AppState.InitState } as AppState.ErrorState
            val error = state.dataResult.requestStatus as RequestStatus.ERROR
            assertEquals(
                context.getString(R.string.error_text_socket_timeout),
                ErrorMessageUtils.getDefaultErrorMessage(context, error.internalError, error.exception)
            )
        }
    }

    @Test
    fun coldNavigationRules() {
        startLoggedIn("acc3")
        // Captured before navigating, to check afterwards that this earlier state still names
        // HOME.
        val home = useCase.getMainFrameModel().getDomainState()

        // The current item, a disabled feature and TV with no channels change nothing.
        prefs.saveFeaturesAvailability(tvShows = false)
        useCase.onAction(MainFrameAction.ColdNavigationAction(NavigationItems.HOME))
        useCase.onAction(MainFrameAction.ColdNavigationAction(NavigationItems.TV_SHOW))
        useCase.onAction(MainFrameAction.ColdNavigationAction(NavigationItems.TV_PLAYER))
        // Unlocked before going to VOD, which is expected to lock channels again.
        PinCodeLockedUtils.setChannelUnlocked(3)
        useCase.onAction(MainFrameAction.ColdNavigationAction(NavigationItems.VOD))

        // Only the move to VOD changed the destination, so previous is HOME rather than one of the
        // ignored items.
        val vod = awaitState { it.featureConfig?.currentNavigationDestination == NavigationItems.VOD }
        assertEquals(NavigationItems.HOME, vod.featureConfig?.previous)
        assertTrue(home.featureConfig?.currentNavigationDestination == NavigationItems.HOME)
        // On phones VOD also clears the TV show and movie sections, then itself; the pin locks again.
        assertEquals(
            listOf(NavigationItems.TV_SHOW, NavigationItems.MOVIE_MAIN, NavigationItems.VOD),
            synchronized(brainEvents) { brainEvents.filter { it.second == BrainEvent.PreNavigationClearingEvent }.map { it.first } }
        )
        assertFalse(PinCodeLockedUtils.isLockedChannelEnable(3))
    }

    @Test
    fun gatheredStatisticsReachTheServerAndAFailedSendIsKept() {
        startLoggedIn()
        // Each view below is one get-url, play and stop cycle on the global gatherer, recorded as
        // one viewing for TV.
        val gather = StatisticEngine.statGatherImpl
        fun view(mediaId: Long) {
            gather.onGetUrl(mediaId, MediaStatisticsType.TV)
            gather.onMediaPlayUrl()
            gather.onMediaStop()
        }
        // A queue of more than 100 viewings is sent at once.
        for (id in 1L..101L) view(id)
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 s for all 101 viewings. received keeps the count so the end of the test
        // can show that nothing more got through.
        while (server.statistics("acc1").size < 101 && System.currentTimeMillis() < end) Thread.sleep(20)
        val received = server.statistics("acc1").size
        assertEquals((1L..101L).toSet(), server.statistics("acc1").map { it.mediaId() }.toSet())

        // Without a session the next batch fails; it is kept for the next session.
        server.expireSession(prefs.getSessionId())
        for (id in 102L..202L) view(id)
        // Gives the failing send a second to finish before the gathered statistics are saved.
        Thread.sleep(1_000)
        StatisticEngine.saveGatheredStat()
        // A fresh repository over the same prefs reads the kept statistics back, so they do not
        // depend on the repository built in setUp.
        val kept = MainFrameRepositoryImpl(prefs, ApiClient(prefs)).getOldSessionStatisticData()
        assertEquals((102L..202L).toSet(), kept.map { it.mediaId }.toSet())
        // The unchanged server count shows that none of the second batch arrived.
        assertEquals(received, server.statistics("acc1").size)
    }
}
