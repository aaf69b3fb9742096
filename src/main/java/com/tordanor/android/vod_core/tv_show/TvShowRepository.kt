package com.tordanor.android.vod_core.tv_show

import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason

/**
 * The TV shows of the account on the server.
 */
interface TvShowRepository {
    /** A page of the shows of a category or its sub-categories (0: all) whose name holds q. */
    suspend fun getTvShows(categoryId: Int, q: String, page: Int, pageSize: Int): DataResult<Content<TvShow>>

    /** The main categories. */
    suspend fun getTvShowCategories(): DataResult<List<VodCategory>>

    suspend fun getTvShowSeasons(tvShowId: Int): DataResult<List<TvShowSeason>>

    suspend fun getTvShowEpisodes(tvShowId: Int, seasonId: Int, page: Int, pageSize: Int): DataResult<Content<TvShowEpisode>>

    /** The stream of an episode the account may play; without seasonId the show's episode of any season. */
    suspend fun getTvShowEpisodeUrl(tvShowId: Int, episodeId: Int, seasonId: Int?): DataResult<MediaUrl>

    /** The show as the server has it now: its purchase and favourite state. */
    suspend fun updateSingleTvShow(tvShow: TvShow): DataResult<TvShow>

    suspend fun updateSingleTvShowSeason(season: TvShowSeason, tvShowId: Int): DataResult<TvShowSeason>

    suspend fun updateSingleTvShowEpisode(episode: TvShowEpisode, tvShowId: Int, seasonId: Int?): DataResult<TvShowEpisode>

    /** The bundle's purchase as the server has it now. */
    suspend fun updateSingleBundle(bundle: BundleItem, type: SourceDataType): DataResult<BundleItem>

    suspend fun updateTvShowFavoriteState(tvShowId: Int, isFavorite: Boolean): DataResult<TvShow>

    /** Stores where the account stopped watching the episode, in milliseconds; the episode comes back with it. */
    suspend fun saveTvShowProgress(
        tvShowId: Int,
        seasonId: Int?,
        episodeId: Int,
        position: Long,
        duration: Long,
        isFinished: Boolean,
    ): DataResult<TvShowEpisode>
}
