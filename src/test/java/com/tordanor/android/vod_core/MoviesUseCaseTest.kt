/*
 * Sends MovieActions and CommonActions to the movies presenter of a VodGraph and checks the events
 * in graph.events, the presenter's movie model, the main frame state, and what the server
 * replacement stores per account. Each test signs in first, as acc1 or as a guest, because the
 * server keeps positions, favourites and purchases per account. graph.expect waits for the first
 * matching event, counting from a mark index when one is given. A test that repeats an event type
 * therefore takes the event count before its second action. expectSource waits for paging data
 * holding the given ids in order.
 */
package com.tordanor.android.vod_core

import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.ProgressDto
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.base_core.domain.movie.MoviesModel.GlobalMoviesModelState
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.vod_core.movies.entity.MovieEvent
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
 * MoviesUseCase as the app joins it (presenter, MasterBrain, main frame, repository over the API client) against
 * the server replacement, one test per job the issue names.
 */
@RunWith(RobolectricTestRunner::class)
class MoviesUseCaseTest {
    /**
     * Made in setUp and stopped in tearDown, so each test gets its own graph and server.
     */
    private lateinit var graph: VodGraph
    /**
     * All six movie ids in the default list's order, for the checks that expect the whole list.
     */
    private val all = listOf(101, 102, 103, 104, 105, 106)
    private val nightChase = Movie(101, "Night Chase")

    @Before fun setUp() {
        graph = VodGraph()
    }

    @After fun tearDown() = graph.stop()

    private fun loadDefaultList() {
        // InitialPipAction must give a StartEvent flagged isPip, and after it the default list of
        // all six movies.
        graph.movies(MovieAction.InitialPipAction)
        graph.expect<MovieEvent.StartEvent> { it.isPip }
        graph.expectSource(Movie::class.java, all)
    }

    @Test
    fun pipStartGivesTheListThenTheSelectedMoviesUrlAndAnUnpaidMovieReachesTheErrorState() {
        graph.logIn("acc1")
        // The movie is selected before the list loads, and the URL request below takes it from
        // that selection.
        graph.movies(MovieAction.SelectMovieAction(nightChase, false))
        graph.expect<MovieEvent.RefreshSelectedMovieEvent>()
        loadDefaultList()

        val selected = graph.moviesPresenter.movieModel.selectedMovie
        // Both the movie and its id are read from the model's selection, so the request follows
        // whatever was selected.
        graph.movies(MovieAction.RequestUrlByMovieId(selected, selected?.id))
        val item = graph.expect<CommonEvent.VideoEvent>().playerItem
        assertEquals("Night Chase", item.videoName)
        assertEquals(MediaStatisticsType.VOD, item.mediaStatisticsType)
        assertEquals(graph.server.mediaUrl("sample.mkv") + "?movieId=101", item.getMediaUrl()?.getPlaybackUrl())

        // Movie 102 is outside the account's package, so the request ends in an ErrorState on the
        // main frame with PACKAGE_NOT_ALLOWED as its internal error.
        graph.movies(MovieAction.RequestUrlByMovieId(Movie(102, "Harbour Lights"), 102))
        val error = graph.await({ "no error state" }) { graph.mainFrame.getMainFrameModel().getDomainState() as? AppState.ErrorState }
        assertEquals(InternalErrorResult.PACKAGE_NOT_ALLOWED, (error.dataResult.requestStatus as RequestStatus.ERROR).internalError)
    }

    @Test
    fun searchListsTheMatchesOfAllCategoriesAndBackBringsTheCategoryBack() {
        graph.logIn("acc1")
        val action = VodCategory(11, "Action")
        // Puts the model into category content for the Action subcategory of Films, without
        // navigating, so that the search has a category to return to.
        graph.movies(
            MovieAction.UpdateModelState(
                VodCategory(10, "Films"), null, NavigationItems.MOVIE_MAIN, GlobalMoviesModelState.CategoryContent,
                action, isTrailerActive = false, isNeedNavigate = false,
            )
        )
        graph.expect<MovieEvent.RefreshScreenEvent> { it.navItem == NavigationItems.MOVIE_CATEGORY_CONTENT }

        // HARBOUR in upper case still matches movies 102 and 105, so the match ignores case.
        graph.movies(CommonAction.SearchAction("HARBOUR", isNeedNavigate = false))
        graph.expectSource(Movie::class.java, listOf(102, 105))

        // The mark passes over the earlier RefreshScreenEvent for the same nav item, so only the
        // back action's event can match.
        val mark = graph.events.size
        graph.movies(MovieAction.OnBackAction(null, isWithNavigate = false, movie = null))
        graph.expect<MovieEvent.RefreshScreenEvent>(mark) { it.navItem == NavigationItems.MOVIE_CATEGORY_CONTENT }
        val model = graph.moviesPresenter.movieModel
        // Back restores the Action subcategory and clears the search string.
        assertEquals(action, model.selectedSubCategory)
        assertNull(model.searchStr)
    }

    @Test
    fun favouriteToggleReachesTheServerAndTheCachedList() {
        graph.logIn("acc1")
        loadDefaultList()

        // The copy flagged as a favourite is sent, the server stores it under the key movie:101,
        // and the first movie in the cached list becomes a favourite too.
        graph.movies(MovieAction.UpdateMovieFavoriteStateAction(nightChase.copy(isFavorite = true), 0, true))
        assertTrue(graph.expect<MovieEvent.RefreshFavoriteStateEvent>().movie.isFavorite)
        assertEquals(setOf("movie:101"), graph.server.favouriteVod("acc1"))
        assertTrue((graph.expectSource(Movie::class.java, all).dataList[0] as Movie).isFavorite)

        graph.movies(MovieAction.UpdateMovieFavoriteStateAction(nightChase, 0, false))
        // Turning it off removes the key on the server, and await polls until the set is empty.
        graph.await({ "still a favourite" }) { graph.server.favouriteVod("acc1").takeIf { it.isEmpty() } }
    }

    @Test
    fun playingPositionIsSavedAndABackForcesTheLastOne() {
        graph.logIn("acc1")
        graph.movies(MovieAction.SelectMovieAction(nightChase, false))
        graph.expect<MovieEvent.RefreshSelectedMovieEvent>()

        // A position of 60 000 ms in a 600 000 ms movie is saved for the selected movie 101.
        graph.movies(CommonAction.UpdatePlayingPositionAction(60_000, 600_000, false))
        graph.await({ "no position" }) { graph.server.vodPosition("acc1", "movie:101")?.takeIf { it == 60_000L } }

        // The back action carries a later position of 75 000 ms, and both the server and the
        // model's selected movie end up with it instead of 60 000.
        graph.movies(MovieAction.OnBackAction(ProgressDto(75_000, 600_000), isWithNavigate = false, movie = null))
        graph.expect<MovieEvent.RefreshScreenEvent> { it.navItem == NavigationItems.HOME }
        assertEquals(75_000L, graph.server.vodPosition("acc1", "movie:101"))
        assertEquals(75_000L, graph.moviesPresenter.movieModel.selectedMovie?.latestPosition)
    }

    @Test
    fun aGuestSavesNoPlayingPosition() {
        graph.logInAsGuest()
        graph.movies(MovieAction.SelectMovieAction(nightChase, false))
        graph.expect<MovieEvent.RefreshSelectedMovieEvent>()

        graph.movies(CommonAction.UpdatePlayingPositionAction(60_000, 600_000, false))
        // For the guest, neither the regular update nor the back action's progress is stored.
        graph.movies(MovieAction.OnBackAction(ProgressDto(75_000, 600_000), isWithNavigate = false, movie = null))
        graph.expect<MovieEvent.RefreshScreenEvent> { it.navItem == NavigationItems.HOME }
        // A forced save has no guest rule; once it is in, a guest tick sent before it would be in too.
        graph.movies(MovieAction.ForceSavePosition(1_000, 600_000, Movie(103)))
        graph.await({ "no forced position" }) { graph.server.vodPosition("guest", "movie:103") }
        assertNull(graph.server.vodPosition("guest", "movie:101"))
    }

    @Test
    fun bundlePaymentRefreshCopiesItsPurchaseOntoTheCachedMoviesOnlyOnceBought() {
        graph.logIn("acc1")
        loadDefaultList()
        val bundle = BundleItem(1, "Film Pack")

        graph.movies(CommonAction.CheckPaymentStateAction(bundleItem = bundle))
        // Before any purchase, the refresh returns the bundle without purchase info.
        assertNull((graph.expect<CommonEvent.RefreshPaymentStateEvent>().item as BundleItem).purchaseInfo)
        // list holds the cached Movie instances, and the same instances are checked again after
        // the purchase.
        val list = graph.expectSource(Movie::class.java, all).dataList.map { it as Movie }
        assertTrue(list.all { it.purchaseInfo == null })

        // Bundle 1 is bought on the server for acc1, and the cached movies have not seen it yet.
        graph.server.purchaseVod("acc1", "bundle:1")
        val mark = graph.events.size
        graph.movies(CommonAction.CheckPaymentStateAction(bundleItem = bundle))
        assertNotNull((graph.expect<CommonEvent.RefreshPaymentStateEvent>(mark).item as BundleItem).purchaseInfo)
        // The same instances now carry purchase info, so the refresh writes it onto the cached
        // movies in place.
        assertTrue(list.all { it.purchaseInfo != null })
        // The refresh leaves user interaction inactive once it is done.
        assertFalse(graph.mainFrame.getMainFrameModel().isUserInteractionActive)
    }
}
