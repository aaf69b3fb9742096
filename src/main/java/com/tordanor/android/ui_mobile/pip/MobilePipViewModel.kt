/*
 * Drives a picture-in-picture player for five kinds of content. It picks one of five injected
 * presenters from the current NavigationItems value and routes actions, event collection and
 * previous/next navigation to that presenter. A caller sets the feature item, then calls
 * defineFeatureFlow to copy the current selection out of the matching presenter, then calls
 * initialize to start collecting that presenter's flows and send its initial action. Events from
 * those flows go to handler objects built around this view model. refreshEvent is the path by
 * which an Event reaches pipEventFlow. Moving to the previous or next item swaps the selection
 * using the list fields, requests a new stream URL through onAction and sets isNeedNavigate.
 */
package com.tordanor.android.ui_mobile.pip

import androidx.lifecycle.viewModelScope
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.NavigationItems.CATCH_UP_PLAYER
import com.tordanor.android.base_core.domain.NavigationItems.LIVE_EVENTS_PREVIEW
import com.tordanor.android.base_core.domain.NavigationItems.MOVIE_PREVIEW
import com.tordanor.android.base_core.domain.NavigationItems.TV_PLAYER
import com.tordanor.android.base_core.domain.NavigationItems.TV_SHOW_PREVIEW
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.movie.MovieAction
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseViewModel
import com.tordanor.android.catchup_core.entity.CatchupAction
import com.tordanor.android.catchup_ui.presenter.CatchupPresenterUI
import com.tordanor.android.live_events_core.LiveEventsAction
import com.tordanor.android.live_events_ui.presenter.LiveEventsPresenter
import com.tordanor.android.tv_ui.presenter.LivePresenterUI
import com.tordanor.android.vod_ui.presenter.movies.MoviesPresenterUI
import com.tordanor.android.vod_ui.presenter.tv_shows.TvShowPresenterUI
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

class MobilePipViewModel @Inject constructor(
    private val tvShowPresenter: TvShowPresenterUI,
    private val moviesPresenter: MoviesPresenterUI,
    private val tvPresenter: LivePresenterUI,
    private val catchupPresenter: CatchupPresenterUI,
    private val liveEventsPresenter: LiveEventsPresenter
) : MobileBaseViewModel() {

    /**
     * Created with no replay and no extra buffer, so emit suspends until every current subscriber
     * has taken the value, and an event emitted while nobody collects is lost. The UI gets this
     * same instance through linkPipEventFlow.
     */
    private val pipEventFlow = MutableSharedFlow<Event>()

    /**
     * Every successful previous/next move sets this to true; nothing in this class sets it back to
     * false.
     */
    var isNeedNavigate = true
    /**
     * Chooses the presenter for every dispatch below. While it is null or an item outside the five
     * handled ones, actions are dropped, moves do nothing and the enabled checks return false.
     */
    private var currentFeatureNavItem: NavigationItems? = null

    /**
     * defineFeatureFlow copies these selections from the presenter models, and the moves replace
     * them as the user steps through items; each feature reads only its own fields.
     */
    var selectedTvShowEpisode: TvShowEpisode? = null
        private set
    internal var selectedTvShow: TvShow? = null
    internal var selectedTvShowSeason: TvShowSeason? = null
    var selectedMovie: Movie? = null
        private set
    var selectedTvChannel: ChannelItem? = null
        private set

    var selectedLiveEvent: LiveEvent? = null
        private set
    internal var selectedProgramme: CatchupProgramme? = null


    internal var selectedCatchup: Catchup? = null

    /**
     * These lists are never assigned inside this class. The prev/next logic reads them and treats
     * null as nothing to step through.
     */
    var catchupList: List<CatchupProgramme>? = null
    var moviePagingSource: List<Movie?>? = null
    var tvChannels: List<ChannelItem>? = null
    /**
     * Taken from the app config's latestPosition when TV mode starts. A move applies it only when
     * landing on initialTvChannelId; every other channel gets 0.
     */
    var tvRewindTime: Long = 0L
    private var initialTvChannelId: Int? = null
    var tvShowPagingSource: PagingSource<TvShowEpisode>? = null

    fun linkPipEventFlow(): MutableSharedFlow<Event> {
        return pipEventFlow
    }

    fun setCurrentFeatureNavItem(navItem: NavigationItems?) {
        currentFeatureNavItem = navItem
    }

    /**
     * Forwards the action to the presenter for the current feature. LIVE_EVENTS_PREVIEW is routed
     * here even though it has no previous/next navigation.
     */
    override fun onAction(action: Action) {
        when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> tvShowPresenter.onAction(action)
            MOVIE_PREVIEW -> moviesPresenter.onAction(action)
            TV_PLAYER -> tvPresenter.onAction(action)
            CATCH_UP_PLAYER -> catchupPresenter.onAction(action)
            LIVE_EVENTS_PREVIEW -> liveEventsPresenter.onAction(action)
            else -> {}
        }
    }

    override fun setDefaultStrategy() {
    }

    override fun setStubStrategy() {
    }

    /**
     * With no matching feature this falls back to the TV show presenter, so callers get a
     * presenter in every case.
     */
    override fun getMediaListPresenter(): MediaListPresenter {
        return when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> tvShowPresenter
            MOVIE_PREVIEW -> moviesPresenter
            TV_PLAYER -> tvPresenter
            CATCH_UP_PLAYER -> catchupPresenter
            LIVE_EVENTS_PREVIEW -> liveEventsPresenter
            else -> tvShowPresenter
        }
    }

    /**
     * Reads selections that defineFeatureFlow fills: the TV branch stores selectedTvChannel's id
     * and the TV show branch requests episodes with selectedTvShow and selectedTvShowSeason. If
     * defineFeatureFlow has not run, all of these are still null. Each call launches a new set of
     * collectors.
     */
    fun initialize() {
        when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> initTvShowEventFlow()
            MOVIE_PREVIEW -> initMovieEventFlow()
            TV_PLAYER -> initTvEventFlow()
            CATCH_UP_PLAYER -> initCatchupEventFlow()
            LIVE_EVENTS_PREVIEW -> initLiveEventsEventFlow()
            else -> {}
        }
    }

    /**
     * Launches two collectors in viewModelScope, one for the paging flow and one for movie events,
     * and sends InitialPipAction only after both are launched.
     */
    private fun initMovieEventFlow() {
        viewModelScope.launch {
            moviesPresenter.linkPagingSystem().collect(MoviePagingCollector(this@MobilePipViewModel))
        }

        viewModelScope.launch {
            // collectLatest cancels a still-suspended refreshEvent for an earlier event when a
            // newer one arrives.
            moviesPresenter.linkMovieEventFlow().collectLatest {
                // A fresh handler is built for every event, so handlers carry no state between
                // events; shared state lives on this view model.
                MovieEventHandler(this@MobilePipViewModel)(it)
            }
        }

        onAction(MovieAction.InitialPipAction)
    }

    private fun initTvEventFlow() {
        // Example: opened on channel 5 with a config latestPosition of 1200, moving to channel 6
        // requests a time shift of 0 and moving back to channel 5 requests 1200. If no channel was
        // selected, initialTvChannelId stays null and every move uses 0.
        tvRewindTime = AppConfigProvider.getConfig().latestPosition
        initialTvChannelId = selectedTvChannel?.id
        viewModelScope.launch {
            tvPresenter.linkTvEventFlow().collectLatest {
                TvEventHandler(this@MobilePipViewModel)(it)
            }
        }

        onAction(TvAction.InitialPipAction)
    }

    private fun initCatchupEventFlow() {
        viewModelScope.launch {
            catchupPresenter.linkEventFlow().collectLatest {
                CatchupEventHandler(this@MobilePipViewModel)(it)
            }
        }

        onAction(CatchupAction.InitialAction)
    }

    /**
     * Unlike the other features, the episode request is sent before any collector is launched, and
     * InitialAction follows after them.
     */
    private fun initTvShowEventFlow() {
        onAction(TvShowAction.RequestTvShowEpisodes(selectedTvShow?.id, selectedTvShowSeason?.id))

        viewModelScope.launch {
            // If the presenter offers no paging flow, this coroutine ends without collecting
            // anything.
            val pagingFlow = tvShowPresenter.linkPagingSystem() ?: return@launch
            pagingFlow.collect(TvShowPagingCollector(this@MobilePipViewModel))
        }

        viewModelScope.launch {
            tvShowPresenter.linkTvShowEventFlow().collectLatest {
                TvShowEventHandler(this@MobilePipViewModel)(it)
            }
        }

        onAction(TvShowAction.InitialAction)
    }

    private fun initLiveEventsEventFlow() {
        viewModelScope.launch {
            liveEventsPresenter.linkEventFlow().collectLatest {
                LiveEventsEventHandler(this@MobilePipViewModel)(it)
            }
        }

        onAction(LiveEventsAction.InitialAction)
    }

    /**
     * The emit runs on the main dispatcher whatever thread the caller is on. Because pipEventFlow
     * has no buffer, the call suspends until all subscribers have taken the event.
     */
    suspend fun refreshEvent(event: Event) {
        withContext(Dispatchers.Main) {
            pipEventFlow.emit(event)
        }
    }

    /**
     * Live events have no branch here or in moveToNext, so stepping does nothing for them.
     */
    fun moveToPrevious() {
        when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> tvShowMoveToPrevious()
            MOVIE_PREVIEW -> movieMoveToPrevious()
            TV_PLAYER -> tvChannelMoveToPrevious()
            CATCH_UP_PLAYER -> catchupMoveToPrevious()
            else -> {}
        }
    }

    fun moveToNext() {
        when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> tvShowMoveToNext()
            MOVIE_PREVIEW -> movieMoveToNext()
            TV_PLAYER -> tvChannelMoveToNext()
            CATCH_UP_PLAYER -> catchupMoveToNext()
            else -> {}
        }
    }

    /**
     * Episodes are matched by id in the paged list. Example: with 4 episodes and the selection at
     * index 3, index + 1 equals the size and nothing changes. At index 1, the episode at index 2
     * becomes selected and its URL is requested with the current show and season. A null entry in
     * the target slot also leaves the selection unchanged.
     */
    private fun tvShowMoveToNext() {
        val item = selectedTvShowEpisode ?: return
        val episodes: List<TvShowEpisode?>? = tvShowPagingSource?.dataList

        val index = episodes?.indexOfFirst { it?.id == item.id } ?: -1
        if (index != -1 && episodes != null && index + 1 < episodes.size) {
            episodes.getOrNull(index + 1)?.let {
                selectedTvShowEpisode = it
                onAction(TvShowAction.RequestTvShowEpisodeUrl(selectedTvShow, selectedTvShowSeason?.id, selectedTvShowEpisode?.id))
                isNeedNavigate = true
            }
        }
    }

    /**
     * The first episode (index 0) and an episode missing from the list (index -1) both fail the
     * index > 0 test, so neither can step back.
     */
    private fun tvShowMoveToPrevious() {
        val item = selectedTvShowEpisode ?: return
        val episodes: List<TvShowEpisode?>? = tvShowPagingSource?.dataList

        val index = episodes?.indexOfFirst { it?.id == item.id } ?: -1
        if (index > 0 && episodes != null) {
            episodes.getOrNull(index - 1)?.let {
                selectedTvShowEpisode = it
                onAction(TvShowAction.RequestTvShowEpisodeUrl(selectedTvShow, selectedTvShowSeason?.id, selectedTvShowEpisode?.id))
                isNeedNavigate = true
            }
        }
    }

    /**
     * The URL request passes both the new movie and its id. A null slot just before the current
     * movie stops the move.
     */
    private fun movieMoveToPrevious() {
        val movie: Movie = selectedMovie ?: return
        val index = moviePagingSource?.indexOfFirst { it?.id == movie.id } ?: -1

        if (index > 0) {
            moviePagingSource?.getOrNull(index - 1)?.let {
                selectedMovie = it
                onAction(MovieAction.RequestUrlByMovieId(selectedMovie, selectedMovie?.id))
                isNeedNavigate = true
            }
        }
    }

    /**
     * The id match skips null slots. A null at index + 1 stops the move. Example: with 3 movies
     * and the selection at index 2, 3 < 3 is false and nothing happens.
     */
    private fun movieMoveToNext() {
        val movie: Movie = selectedMovie ?: return
        val index = moviePagingSource?.indexOfFirst { it?.id == movie.id } ?: -1

        if (index != -1 && moviePagingSource != null && index + 1 < moviePagingSource!!.size) {
            moviePagingSource?.getOrNull(index + 1)?.let {
                selectedMovie = it
                onAction(MovieAction.RequestUrlByMovieId(selectedMovie, selectedMovie?.id))
                isNeedNavigate = true
            }
        }
    }

    /**
     * Live events and unknown features report false here and in isPrevItemEnabled.
     */
    fun isNextItemEnabled(): Boolean {
        return when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> isNextTvShowItemEnabled()
            MOVIE_PREVIEW -> isNextMovieEnabled()
            TV_PLAYER -> isNextTvChannelEnabled()
            CATCH_UP_PLAYER -> isNextCatchupEnabled()
            else -> false
        }
    }

    fun isPrevItemEnabled(): Boolean {
        return when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> isPrevTvShowItemEnabled()
            MOVIE_PREVIEW -> isPrevMovieEnabled()
            TV_PLAYER -> isPreviousTvChannelEnabled()
            CATCH_UP_PLAYER -> isPreviousCatchupEnabled()
            else -> false
        }
    }

    /**
     * For catch-up, both the catch-up and the programme must be set, since both are passed to the
     * URL request when moving.
     */
    fun isSelectItemExist(): Boolean {
        return when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> isSelectTvShowItemExists()
            MOVIE_PREVIEW -> isSelectMovieExists()
            TV_PLAYER -> isSelectedTvChannelExists()
            CATCH_UP_PLAYER -> isSelectCatchupExists()
            LIVE_EVENTS_PREVIEW -> isSelectLiveEventExists()
            else -> false
        }
    }

    private fun isSelectTvShowItemExists(): Boolean = selectedTvShowEpisode != null

    private fun isSelectMovieExists(): Boolean = selectedMovie != null

    private fun isSelectedTvChannelExists(): Boolean = selectedTvChannel != null

    private fun isSelectCatchupExists(): Boolean = selectedCatchup != null && selectedProgramme != null

    private fun isSelectLiveEventExists(): Boolean = selectedLiveEvent != null

    private fun isNextTvShowItemEnabled(): Boolean {
        val item = selectedTvShowEpisode ?: return false
        val episodes = tvShowPagingSource?.dataList ?: emptyList()
        val index = episodes.indexOfFirst { it?.id == item.id }
        // Example: with 5 episodes, a selection at index 3 gives 3 < 4, true; at index 4 it gives
        // false. A selection missing from the list gives -1 and false.
        return (index != -1) && index < episodes.lastIndex
    }

    private fun isNextMovieEnabled(): Boolean {
        // When the movie state's data type is BannerType, next is off whatever the list holds; the
        // previous check has no such rule.
        val isBanner = moviesPresenter.movieModel.movieGlobalState.dataType == SourceDataType.BannerType
        if (isBanner) return false
        val currentList = moviePagingSource ?: emptyList()
        if (currentList.isEmpty()) return false

        // Null entries are skipped, and a null selectedMovie matches nothing, which gives -1 and
        // false.
        val index = currentList.indexOfFirst { it != null && it.id == selectedMovie?.id }
        return index != -1 && index < currentList.lastIndex
    }

    private fun isPrevMovieEnabled(): Boolean {
        val currentList = moviePagingSource ?: emptyList()
        if (currentList.isEmpty()) return false

        val index = currentList.indexOfFirst { it != null && it.id == selectedMovie?.id }
        return index > 0
    }

    private fun isPrevTvShowItemEnabled(): Boolean {
        val item = selectedTvShowEpisode ?: return false
        val episodes = tvShowPagingSource?.dataList ?: emptyList()
        val index = episodes.indexOfFirst { it?.id == item.id }

        return index > 0
    }

    /**
     * A selected channel that is not in the list gives index -1, which differs from lastIndex, so
     * next is reported as enabled.
     */
    private fun isNextTvChannelEnabled(): Boolean {
        val currentList = tvChannels
        if (currentList.isNullOrEmpty()) return false

        val index = currentList.indexOfFirst { selectedTvChannel?.id == it.id }
        return index != currentList.lastIndex
    }

    private fun isPreviousTvChannelEnabled(): Boolean {
        val currentList = tvChannels
        if (currentList.isNullOrEmpty()) return false

        val index = currentList.indexOfFirst { selectedTvChannel?.id == it.id }
        return index > 0
    }

    /**
     * The programme is found with indexOf, so matching relies on CatchupProgramme equality rather
     * than an id.
     */
    private fun isNextCatchupEnabled(): Boolean {
        selectedProgramme ?: return false
        val list = catchupList ?: return false

        val index = list.indexOf(selectedProgramme)
        return (index > -1) && (index + 1 < list.size)
    }

    private fun isPreviousCatchupEnabled(): Boolean {
        selectedProgramme ?: return false
        val list = catchupList ?: return false

        val index = list.indexOf(selectedProgramme)
        return (index > 0)
    }

    /**
     * If the selected channel is absent, index is -1 and the move selects the first channel. For
     * an empty list, -1 equals lastIndex, so nothing happens.
     */
    private fun tvChannelMoveToNext() {
        val list = tvChannels ?: return
        val index = list.indexOfFirst { selectedTvChannel?.id == it.id }
        if (index != list.lastIndex) {
            isNeedNavigate = true
            selectedTvChannel = list[index + 1]
            // The rewind position only applies to the channel the PiP was opened with
            initialTvChannelId?.let {
                val timeShift = if (it == list[index + 1].id) tvRewindTime else 0L
                onAction(TvAction.RequestChannelUrlForPip(list[index + 1], timeShift))
            } ?: onAction(TvAction.RequestChannelUrlForPip(list[index + 1], 0L))
        }
    }

    /**
     * A selected channel at index 0 or absent from the list (index -1) fails the index > 0 test
     * and nothing changes.
     */
    private fun tvChannelMoveToPrevious() {
        val list = tvChannels ?: return
        val index = list.indexOfFirst { selectedTvChannel?.id == it.id }
        if (index > 0) {
            isNeedNavigate = true
            selectedTvChannel = list[index - 1]
            initialTvChannelId?.let {
                val timeShift = if (it == list[index - 1].id) tvRewindTime else 0L
                onAction(TvAction.RequestChannelUrlForPip(list[index - 1], timeShift))
            } ?: onAction(TvAction.RequestChannelUrlForPip(list[index - 1], 0L))
        }
    }

    /**
     * getOrNull returns null at the end of the list, which ends the move before any state changes.
     * The URL request carries the new programme together with the unchanged selectedCatchup.
     */
    private fun catchupMoveToNext() {
        selectedProgramme ?: return
        val list = catchupList ?: return

        val index = list.indexOf(selectedProgramme)
        if (index > -1) {
            val nextItem = list.getOrNull(index + 1) ?: return
            isNeedNavigate = true
            selectedProgramme = nextItem
            onAction(CatchupAction.RequestUrlByProgrammeAction(selectedProgramme, selectedCatchup))
        }
    }

    private fun catchupMoveToPrevious() {
        selectedProgramme ?: return
        val list = catchupList ?: return

        val index = list.indexOf(selectedProgramme)
        if (index > 0) {
            val previousItem = list.getOrNull(index - 1) ?: return
            isNeedNavigate = true
            selectedProgramme = previousItem
            onAction(CatchupAction.RequestUrlByProgrammeAction(selectedProgramme, selectedCatchup))
        }
    }

    /**
     * For TV shows, the app config's latestPosition wins whenever it is non-zero, with the
     * episode's own position as the fallback. Live TV returns null, while unknown features return
     * 0L.
     */
    fun getLatestPosition(): Long? {
        return when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> {
                return if (AppConfigProvider.getConfig().latestPosition != 0L) {
                    AppConfigProvider.getConfig().latestPosition
                } else {
                    selectedTvShowEpisode?.latestPosition
                }
            }

            MOVIE_PREVIEW -> selectedMovie?.latestPosition
            TV_PLAYER -> null
            CATCH_UP_PLAYER -> catchupPresenter.model.restoredPosition
            else -> 0L
        }
    }

    fun getSelectedProgramme(): CatchupProgramme? {
        return selectedProgramme
    }

    /**
     * Copies the current selection from the matching presenter's model into this view model,
     * overwriting any selection made by earlier moves.
     */
    fun defineFeatureFlow() {
        when (currentFeatureNavItem) {
            TV_SHOW_PREVIEW -> collectTvShowInitialInfo()
            MOVIE_PREVIEW -> collectMovieInitialInfo()
            TV_PLAYER -> collectTvInitialInfo()
            CATCH_UP_PLAYER -> collectCatchupInitialInfo()
            LIVE_EVENTS_PREVIEW -> collectLiveEventInitialInfo()
            else -> {}
        }
    }

    private fun collectTvShowInitialInfo() {
        selectedTvShowEpisode = tvShowPresenter.tvShowModel.selectedEpisodeItem
        selectedTvShow = tvShowPresenter.tvShowModel.selectedTvShowItem
        selectedTvShowSeason = tvShowPresenter.tvShowModel.selectedSeasonItem
    }

    private fun collectMovieInitialInfo() {
        selectedMovie = moviesPresenter.movieModel.selectedMovie
    }

    private fun collectTvInitialInfo() {
        selectedTvChannel = tvPresenter.tvModel.selectedChannelItem
    }

    private fun collectCatchupInitialInfo() {
        selectedProgramme = catchupPresenter.model.selectedProgramme
        selectedCatchup = catchupPresenter.model.selectedCatchup
    }

    private fun collectLiveEventInitialInfo() {
        selectedLiveEvent = liveEventsPresenter.model.selectedItem
    }

}
