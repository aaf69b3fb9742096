/*
 * Assembles live TV and catch-up over a local server for Robolectric tests, and records the events
 * their presenters emit. init runs in a needed order. It first sets the server URL, the global
 * config and a session for accountId. It then builds the API client and the main-frame repository,
 * hands that repository to statistics, and builds the TV repository, main frame and use cases.
 * Last, it starts the two event collectors and idles the main looper so they are subscribed. Tests
 * read tvEvents and catchupEvents through expect. stop cancels the collectors, then stops
 * statistics and the server.
 */
package com.tordanor.android.tv_core

import com.tordanor.android.login_core.awaitOnMainLooper
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.MainFrameUseCase
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.catchup_core.CatchupUseCase
import com.tordanor.android.catchup_ui.presenter.CatchupPresenterUI
import com.tordanor.android.data_db.db.drmlicense.MediaDataSourceImpl
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.DbModule
import com.tordanor.android.repository.MainFrameRepositoryImpl
import com.tordanor.android.repository.TVRepositoryImpl
import com.tordanor.android.tv_ui.presenter.LivePresenterUI
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import stubs.server.MiddlewareServer

/**
 * Live TV and catch-up as TvModule and CatchupModule join them, logged in to the server replacement as accountId:
 * one TV repository over the API client, one channel model and one use case each, registered in MasterBrain's map
 * and reached through their presenters, with the main frame. The events the presenters give are recorded.
 */
class TvGraph(val accountId: String = "acc1") {
    /**
     * Port 0 lets the system pick any free port; baseUrl carries the chosen one.
     */
    val server: MiddlewareServer = MiddlewareServer.start(0, null)
    val context = ApplicationProvider.getApplicationContext<Context>()
    val prefs = TordanorSharedPreferences(context)
    val mainFrame: MainFrameUseCase
    /**
     * MasterBrain gets lambdas and providers because mainFrame, tv and catchup are assigned later
     * in init; they are read only when invoked.
     */
    val masterBrain = MasterBrain(
        { mainFrame },
        mapOf(NavigationItems.TV_PLAYER to Provider<BaseUseCase> { tv }, NavigationItems.CATCH_UP to Provider<BaseUseCase> { catchup }),
    )
    val tvRepository: TVRepositoryImpl
    val tv: TvUseCase
    val catchup: CatchupUseCase
    val live: LivePresenterUI
    val catchupPresenter: CatchupPresenterUI
    /**
     * Appended by the collectors and read by expect, both inside synchronized on the list itself.
     */
    val tvEvents = mutableListOf<Event>()
    val catchupEvents = mutableListOf<Event>()
    /**
     * Under Robolectric, Main is the main looper, so collection runs only when that looper is
     * idled or awaited.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // Set before ApiClient is built below.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        AppConfigProvider.config.systemProvider = AppSystemProvider(context)
        AppConfigProvider.config.preferences = prefs
        // The session is created on the server for accountId and stored, so API calls run as that
        // account.
        prefs.saveSessionId(server.createSession(accountId))
        val api = ApiClient(prefs)
        val mainFrameRepository = MainFrameRepositoryImpl(prefs, api)
        // Statistics are given the repository here and stopped in stop().
        StatisticEngine.setRepository(mainFrameRepository)
        tvRepository = TVRepositoryImpl(api)
        mainFrame = MainFrameUseCase(mainFrameRepository, masterBrain, tvRepository, MediaDataSourceImpl(DbModule(context).provideDatabase().drmPersistentLicenseDao(), prefs))
        // One ChannelModel shared by both use cases.
        val channelModel = ChannelModel()
        tv = TvUseCase(tvRepository, masterBrain, channelModel)
        catchup = CatchupUseCase(tvRepository, masterBrain, channelModel)
        live = LivePresenterUI(tv)
        catchupPresenter = CatchupPresenterUI(catchup)
        scope.launch { live.linkTvEventFlow().collect { synchronized(tvEvents) { tvEvents += it.event } } }
        scope.launch { catchupPresenter.linkEventFlow().collect { synchronized(catchupEvents) { catchupEvents += it.event } } }
        // Runs the launched collectors up to their first suspension, so they are collecting before
        // any test acts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stop() {
        // Collectors are cancelled before the server stops.
        scope.cancel()
        StatisticEngine.stopStatSending()
        server.stop()
    }

    /** Polls while the main looper runs what was posted to it (the use cases emit there). */
    fun <T : Any> await(failure: () -> String, value: () -> T?): T = awaitOnMainLooper(failure, value)

    /** The first event of type E in events that passes test. */
    inline fun <reified E : Event> expect(events: MutableList<Event>, crossinline test: (E) -> Boolean = { true }): E =
        await({ "events: $events" }) { synchronized(events) { events.filterIsInstance<E>().firstOrNull { test(it) } } }
}
