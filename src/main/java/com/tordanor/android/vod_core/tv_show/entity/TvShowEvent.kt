package com.tordanor.android.vod_core.tv_show.entity

import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.VodCategoryRow
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowModel
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason

/**
 * What TvShowUseCase tells the TV-show screens and the PiP player.
 */
sealed class TvShowEvent : Event {
    object StartEvent : TvShowEvent()

    data class RefreshScreenEvent(val navItem: NavigationItems) : TvShowEvent()

    data class RefreshSelectedTvShowEvent(val tvShow: TvShow) : TvShowEvent()

    /** The seasons of the selected show. */
    data class RefreshSeasonsEvent(val seasons: List<TvShowSeason>) : TvShowEvent()

    data class RefreshSelectedSeasonEvent(val season: TvShowSeason) : TvShowEvent()

    data class RefreshSelectedEpisodeEvent(val episode: TvShowEpisode) : TvShowEvent()

    data class RefreshMainPageContentEvent(
        val rows: List<VodCategoryRow<TvShow>>,
        val startPosition: Int,
        val validatingKey: String,
    ) : TvShowEvent()

    /** The show with the favourite state the server stored, at its position in the list. */
    data class RefreshFavoriteStateEvent(val tvShow: TvShow, val position: Int?) : TvShowEvent()
}

class TvShowModelValue(val model: TvShowModel, val event: Event)
