package com.tordanor.android.vod_core.tv_show

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowModel
import com.tordanor.android.base_core.domain.tv_show.TvShowModel.GlobalTvShowModelState
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason
import com.tordanor.android.base_core.paging.PagingEngine
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_core.paging.default_environment.DefaultPagingOptions
import com.tordanor.android.vod_core.loadCategoryRows
import com.tordanor.android.vod_core.toPagingWrapper
import com.tordanor.android.vod_core.tv_show.entity.TvShowEvent
import com.tordanor.android.vod_core.tv_show.entity.TvShowModelValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The TV-show section: its lists of shows and of a season's episodes (one paging engine; the show lists under the
 * keys the payment refresh reads back), the main page's rows, the selected show, season and episode and their URL,
 * search, favourites, watched progress and navigation, over TvShowRepository. Each action runs in TvShowOnAction;
 * events go out on Main as TvShowModelValue.
 */
class TvShowUseCase(
    internal val repository: TvShowRepository,
    internal val masterBrain: MasterBrain,
) : BaseUseCase {
    val model = TvShowModel()
    private val pagingOptions = DefaultPagingOptions()
    internal val pagingEngine = PagingEngine<BaseIdEntity>(pagingOptions, maxDataContainerPool = 4)
    internal val strategy: TvShowResultStrategy = DefaultTvShowResultStrategy(this)
    private val defaultScope = DefaultDomainScope()
    private val modelValueFlow = MutableSharedFlow<TvShowModelValue>(0, 3, BufferOverflow.DROP_OLDEST)
    val eventFlow: SharedFlow<TvShowModelValue> = modelValueFlow

    override fun onAction(action: Action) {
        defaultScope.launch { TvShowOnAction(action, this@TvShowUseCase).invoke() }
    }

    override suspend fun onBrainEvent(event: Event) {
        if (event == BrainEvent.PreNavigationClearingEvent || event == BrainEvent.ClearEvent) {
            model.clear()
            pagingEngine.clearPaging()
        }
    }

    fun linkPagingSystem(): SharedFlow<PagingSource<BaseIdEntity>> = pagingEngine.linkPagingSystem()

    internal suspend fun refreshEvent(event: Event) = withContext(Dispatchers.Main) {
        modelValueFlow.emit(TvShowModelValue(model, event))
    }

    /** The list of type under the selected sub-category and the search string, as the payment refresh reads it. */
    private fun pagingKey(type: SourceDataType): String =
        model.selectedSubCategory.id.toString() + PagingRequestType.TvShow + model.tvShowSearchString + type.typeId

    /** The start of a TV-show screen; a list screen loads its first page again. */
    internal suspend fun formStartEvent() {
        refreshEvent(TvShowEvent.StartEvent)
        val state = model.tvShowGlobalState
        if (state == GlobalTvShowModelState.CategoryContent || state == GlobalTvShowModelState.Search) {
            requestData(state.type, false)
        }
    }

    /**
     * Loads the first page of the shows of the selected sub-category, of the search string for SearchType;
     * isNeedDropPrevious drops the lists loaded before.
     */
    internal suspend fun requestData(type: SourceDataType, isNeedDropPrevious: Boolean) {
        if (isNeedDropPrevious) pagingEngine.clearPaging()
        loadPage(type, 0)
    }

    private suspend fun loadPage(type: SourceDataType, page: Int) {
        val categoryId = model.selectedSubCategory.id
        val q = if (type == SourceDataType.SearchType) model.tvShowSearchString.orEmpty() else ""
        pagingEngine.loadPage(pagingKey(type), page, TvShow::class.java) { number, size ->
            masterBrain.toPagingWrapper(number, repository.getTvShows(categoryId, q, number, size))
        }
    }

    internal suspend fun getContentForParentCategories(startPosition: Int, withSeeAll: Boolean, validatingKey: String) {
        val rows = masterBrain.loadCategoryRows(repository.getTvShowCategories(), startPosition, withSeeAll) {
            repository.getTvShows(it, "", 0, pagingOptions.pageSize)
        } ?: return
        refreshEvent(TvShowEvent.RefreshMainPageContentEvent(rows, startPosition, validatingKey))
    }

    /** Loads the page of the current list that holds startPosition, unless validatingKey names another list. */
    internal suspend fun getTvShowSubCategoryPageContentByPosition(startPosition: Int, validatingKey: String) {
        val type = model.tvShowGlobalState.type
        if (validatingKey == pagingKey(type)) loadPage(type, startPosition / pagingOptions.pageSize)
    }

    /** Loads the first page of a season's episodes; nothing without both ids. */
    internal suspend fun getRequestedTvShowEpisodes(tvShowId: Int?, seasonId: Int?) {
        if (tvShowId == null || seasonId == null) return
        pagingEngine.loadPage("$tvShowId-$seasonId${PagingRequestType.TvShow}Episodes", 0, TvShowEpisode::class.java) { number, size ->
            masterBrain.toPagingWrapper(number, repository.getTvShowEpisodes(tvShowId, seasonId, number, size))
        }
    }

    /** Selects the show; another show than the selected one drops the season, episode and seasons. */
    internal suspend fun selectTvShow(tvShow: TvShow) {
        if (model.selectedTvShowItem?.id != tvShow.id) {
            model.selectedSeasonItem = null
            model.selectedEpisodeItem = null
            model.seasons = emptyList()
        }
        model.selectedTvShowItem = tvShow
        refreshEvent(TvShowEvent.RefreshSelectedTvShowEvent(tvShow))
    }

    /**
     * Selects the show and, unless its seasons are loaded already, loads them, then selects the first season and
     * loads its episodes.
     */
    internal suspend fun refreshTvShowEnvironmentIfNeeded(tvShow: TvShow) {
        val isLoaded = model.selectedTvShowItem?.id == tvShow.id && model.seasons.isNotEmpty()
        selectTvShow(tvShow)
        if (isLoaded) return
        val result = repository.getTvShowSeasons(tvShow.id)
        val seasons = result.data
        if (result.requestStatus is RequestStatus.ERROR || seasons == null) {
            masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        model.seasons = seasons
        refreshEvent(TvShowEvent.RefreshSeasonsEvent(seasons))
        seasons.firstOrNull()?.let { selectSeason(it) }
    }

    /** Selects the season of the selected show and loads its episodes; the episode selection is dropped. */
    internal suspend fun selectSeason(season: TvShowSeason) {
        model.selectedSeasonItem = season
        model.selectedEpisodeItem = null
        refreshEvent(TvShowEvent.RefreshSelectedSeasonEvent(season))
        getRequestedTvShowEpisodes(model.selectedTvShowItem?.id, season.id)
    }

    internal suspend fun selectEpisode(episode: TvShowEpisode) {
        model.selectedEpisodeItem = episode
        refreshEvent(TvShowEvent.RefreshSelectedEpisodeEvent(episode))
    }

    /** The URL of the selected episode. */
    internal suspend fun getTvShowUrl() {
        val tvShow = model.selectedTvShowItem ?: return
        val episode = model.selectedEpisodeItem ?: return
        strategy.manageUrlResult(repository.getTvShowEpisodeUrl(tvShow.id, episode.id, model.selectedSeasonItem?.id), tvShow)
    }

    /** Moves to toState; argumentsAction goes to the section's use case first. */
    internal suspend fun navigate(argumentsAction: Action?, fromState: NavigationItems?, toState: NavigationItems) {
        masterBrain.onAction(BrainAction.NavigateAction(fromState, toState, toState.getFeatureGlobalItem(), argumentsAction))
    }

    internal fun doUpdateModel(
        episode: TvShowEpisode?,
        season: TvShowSeason?,
        tvShow: TvShow?,
        state: GlobalTvShowModelState,
        newStackItem: NavigationItems?,
        isTrailerActive: Boolean,
        mainCategory: VodCategory?,
        subCategory: VodCategory?,
    ) {
        model.selectedEpisodeItem = episode
        model.selectedSeasonItem = season
        model.selectedTvShowItem = tvShow
        model.tvShowGlobalState = state
        newStackItem?.let { model.backStack.addLast(it) }
        model.isTrailerActive = isTrailerActive
        model.selectedMainCategory = mainCategory
        model.selectedSubCategory = subCategory ?: VodCategory.ALL
    }

    /**
     * Back to the screen on top of the stack, or out of the section when it is empty; leaving a search brings back
     * the categories before it.
     */
    internal suspend fun onBack(isWithNavigate: Boolean) {
        val oldState = model.tvShowGlobalState
        if (oldState is GlobalTvShowModelState.Search) {
            model.previousCategoryValues?.let {
                model.selectedMainCategory = it.first
                model.selectedSubCategory = it.second
            }
            model.tvShowSearchString = null
        }
        val target = model.backStack.removeLastOrNull() ?: NavigationItems.HOME
        when (target) {
            NavigationItems.TV_SHOW -> GlobalTvShowModelState.Main
            NavigationItems.TV_SHOW_CATEGORY_CONTENT -> GlobalTvShowModelState.CategoryContent
            NavigationItems.TV_SHOW_LIST -> GlobalTvShowModelState.Search
            NavigationItems.TV_SHOW_PREVIEW -> GlobalTvShowModelState.Preview(oldState.type)
            else -> null
        }?.let { model.tvShowGlobalState = it }
        if (isWithNavigate) navigate(null, oldState.navItem, target) else refreshEvent(TvShowEvent.RefreshScreenEvent(target))
    }

    /**
     * Sends the favourite state tvShow carries. The server's show takes its place in the current list and as the
     * selection; with isRefreshEnable the screens get it at its position.
     */
    internal suspend fun updateFavoriteStateInSourceUsingItem(tvShow: TvShow, position: Int?, isRefreshEnable: Boolean) {
        val result = repository.updateTvShowFavoriteState(tvShow.id, tvShow.isFavorite)
        val updated = result.data
        if (result.requestStatus is RequestStatus.ERROR || updated == null) {
            masterBrain.onAction(BrainAction.ErrorAction(result))
            return
        }
        pagingEngine.pagingObjectsStorage[pagingKey(model.tvShowGlobalState.type)]
            ?.replace(updated) { it is TvShow && it.id == updated.id }
        if (model.selectedTvShowItem?.id == updated.id) model.selectedTvShowItem = updated
        if (isRefreshEnable) refreshEvent(TvShowEvent.RefreshFavoriteStateEvent(updated, position))
    }

    /**
     * Stores where the episode stopped (duration is its length) and keeps the stored episode as the selection. The
     * progress goes over HTTP. With isNeedClean the player is left: back follows, navigating when isWithNavigate.
     */
    internal suspend fun updateWatchedProgressData(
        progress: Long?,
        duration: Long?,
        selectedEpisode: TvShowEpisode?,
        selectedSeason: TvShowSeason?,
        selectedTvShow: TvShow?,
        isFinished: Boolean,
        isNeedClean: Boolean,
        isWithNavigate: Boolean,
    ) {
        if (progress != null && selectedEpisode != null && selectedTvShow != null) {
            val result = repository.saveTvShowProgress(
                selectedTvShow.id, selectedSeason?.id, selectedEpisode.id, progress, duration ?: 0L, isFinished,
            )
            result.data?.let { if (model.selectedEpisodeItem?.id == it.id) model.selectedEpisodeItem = it }
        }
        if (isNeedClean) onBack(isWithNavigate)
    }

    /** The search state over all categories; back from it goes to the screen before. */
    internal fun setupSearchState(searchString: String?) {
        val oldState = model.tvShowGlobalState
        if (oldState !is GlobalTvShowModelState.Search) model.backStack.addLast(oldState.navItem)
        model.selectedMainCategory = null
        model.selectedSubCategory = VodCategory.ALL
        model.tvShowSearchString = searchString.orEmpty()
        model.tvShowGlobalState = GlobalTvShowModelState.Search
    }
}
