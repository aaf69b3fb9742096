package com.tordanor.android.vod_core

import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_core.awaitOnMainLooper
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.*
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.vod.VodModule
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.vod_core.movies.MoviesUseCase
import com.tordanor.android.vod_core.tv_show.TvShowUseCase
import com.tordanor.android.vod_ui.presenter.movies.MoviesPresenterUI
import com.tordanor.android.vod_ui.presenter.tv_shows.TvShowPresenterUI
import java.util.Collections
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import stubs.server.MiddlewareServer

/**
 * The graph the app builds around the movies and TV shows, against the server replacement: LoginGraph's config,
 * main frame and brain with login, movies and TV shows registered in it as VodModule registers them, and the two
 * presenters. It collects what the presenters
 * give, as the PiP view model does.
 */
class VodGraph(val server: MiddlewareServer = MiddlewareServer.start(0, null)) {
    private val vod = VodModule()
    private val base = LoginGraph(
        server,
        mapOf(
            NavigationItems.MOVIE_MAIN to Provider { vod.provideMoviesBrainUseCase(movies) },
            NavigationItems.TV_SHOW to Provider { vod.provideTvShowBrainUseCase(tvShows) },
        ),
    )
    val context = base.context
    val prefs = base.prefs
    val mainFrame = base.mainFrame
    val masterBrain = base.masterBrain
    val login = base.login
    val movies: MoviesUseCase
    val tvShows: TvShowUseCase
    val moviesPresenter: MoviesPresenterUI
    val tvShowPresenter: TvShowPresenterUI

    /** The events of both presenters and the paging sources they emitted, in arrival order. */
    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())
    val sources: MutableList<PagingSource<*>> = Collections.synchronizedList(ArrayList())
    private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    init {
        val api = ApiClient(prefs)
        movies = vod.provideMoviesUseCase(vod.provideMoviesRepository(api), masterBrain)
        tvShows = vod.provideTvShowUseCase(vod.provideTvShowRepository(api), masterBrain)
        moviesPresenter = MoviesPresenterUI(movies)
        tvShowPresenter = TvShowPresenterUI(tvShows)
        collectors.launch { moviesPresenter.linkMovieEventFlow().collect { events.add(it.event) } }
        collectors.launch { moviesPresenter.linkPagingSystem().collect { sources.add(it) } }
        collectors.launch { tvShowPresenter.linkTvShowEventFlow().collect { events.add(it.event) } }
        collectors.launch { tvShowPresenter.linkPagingSystem().collect { sources.add(it) } }
    }

    /** A session of the account, as a login leaves it. */
    fun logIn(accountId: String) = prefs.saveSessionId(server.createSession(accountId))

    /** A device without a session starts as guest. */
    fun logInAsGuest() {
        login.onAction(LoginAction.InitialAction(null, false))
        await({ "no guest login" }) { mainFrame.getMainFrameModel().getDomainState() as? AppState.MainState }
    }

    fun movies(action: Action) = moviesPresenter.onAction(action)

    fun tvShows(action: Action) = tvShowPresenter.onAction(action)

    fun stop() {
        collectors.cancel()
        base.stop()
    }

    /** Polls while the main looper runs what was posted to it (the use cases emit there). */
    fun <T : Any> await(failure: () -> String, value: () -> T?): T = awaitOnMainLooper(failure, value)

    /** The first event of type E from index from on that passes test. */
    inline fun <reified E : Event> expect(from: Int = 0, crossinline test: (E) -> Boolean = { true }): E =
        await({ "no such ${E::class.simpleName} in ${events.drop(from)}" }) {
            synchronized(events) { events.drop(from).filterIsInstance<E>().firstOrNull { test(it) } }
        }

    /** The latest source of elementClass whose ids are ids. */
    fun expectSource(elementClass: Class<*>, ids: List<Int>): PagingSource<*> =
        await({ "no ${elementClass.simpleName} list $ids in ${sources.map { s -> s.dataList.map { it.id() } }}" }) {
            synchronized(sources) {
                sources.lastOrNull { it.retrieveClass() == elementClass && it.dataList.map { e -> e.id() } == ids }
            }
        }

    private fun Any?.id(): Int? = (this as? com.tordanor.android.base_core.domain.BaseIdEntity)?.id
}
