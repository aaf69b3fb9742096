/*
 * Each TvShowRepository call builds one path and query string for ApiClient: GET for reads, POST
 * for the favourite flag and the playback progress. It returns the client's DataResult. The two
 * paged lists and the season and category lists are read into private wrapper classes. mapData
 * then turns a page into the domain Content from its first, last, content, number and
 * totalElements fields, or takes the wrapper's content list; the lambda gives null when the body
 * is null. Single items, the episode URL and the two POSTs are read straight into their domain
 * types.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.vod_core.tv_show.TvShowRepository
import java.net.URLEncoder
import javax.inject.Inject

/**
 * The TV shows over the API client; nothing is kept here. A season id left out is not sent.
 */
class TvShowRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : TvShowRepository {

    /**
     * Only q is URL-encoded, as UTF-8, so spaces and ampersands in the search text cannot split
     * the query; for example q = "a b&c" is sent as q=a+b%26c. The numbers go in as they are.
     */
    override suspend fun getTvShows(categoryId: Int, q: String, page: Int, pageSize: Int): DataResult<Content<TvShow>> =
        apiClient.get(
            "/api/tvshows?categoryId=$categoryId&q=${URLEncoder.encode(q, "UTF-8")}&page=$page&size=$pageSize",
            TvShowsPage::class.java,
        ).mapData { it?.run { Content(first, last, content, number, totalElements) } }

    /**
     * The categories arrive wrapped in a content field, and only that list is handed on.
     */
    override suspend fun getTvShowCategories(): DataResult<List<VodCategory>> =
        apiClient.get("/api/tvshows/categories", VodCategories::class.java).mapData { it?.content }

    /**
     * The seasons of one show come unpaged and are taken from the content field.
     */
    override suspend fun getTvShowSeasons(tvShowId: Int): DataResult<List<TvShowSeason>> =
        apiClient.get("/api/tvshows/seasons?tvShowId=$tvShowId", Seasons::class.java).mapData { it?.content }

    /**
     * Here seasonId is required and always sent, unlike the episode URL and single-episode calls,
     * which drop a null one.
     */
    override suspend fun getTvShowEpisodes(tvShowId: Int, seasonId: Int, page: Int, pageSize: Int): DataResult<Content<TvShowEpisode>> =
        apiClient.get(
            "/api/tvshows/episodes?tvShowId=$tvShowId&seasonId=$seasonId&page=$page&size=$pageSize",
            EpisodesPage::class.java,
        ).mapData { it?.run { Content(first, last, content, number, totalElements) } }

    /**
     * season() appends the parameter only when an id is given; for example tvShowId 5, episodeId 9
     * and seasonId null give /api/tvshows/url?tvShowId=5&episodeId=9.
     */
    override suspend fun getTvShowEpisodeUrl(tvShowId: Int, episodeId: Int, seasonId: Int?): DataResult<MediaUrl> =
        apiClient.get("/api/tvshows/url?tvShowId=$tvShowId&episodeId=$episodeId${season(seasonId)}", MediaUrl::class.java)

    /**
     * Only the show's id is sent, and the server's copy comes back in place of the one passed in.
     */
    override suspend fun updateSingleTvShow(tvShow: TvShow): DataResult<TvShow> =
        apiClient.get("/api/tvshows/item?tvShowId=${tvShow.id}", TvShow::class.java)

    override suspend fun updateSingleTvShowSeason(season: TvShowSeason, tvShowId: Int): DataResult<TvShowSeason> =
        apiClient.get("/api/tvshows/season?tvShowId=$tvShowId&seasonId=${season.id}", TvShowSeason::class.java)

    override suspend fun updateSingleTvShowEpisode(episode: TvShowEpisode, tvShowId: Int, seasonId: Int?): DataResult<TvShowEpisode> =
        apiClient.get("/api/tvshows/episode?tvShowId=$tvShowId&episodeId=${episode.id}${season(seasonId)}", TvShowEpisode::class.java)

    /** VOD bundles are one kind whatever the list, so type is not sent. */
    override suspend fun updateSingleBundle(bundle: BundleItem, type: SourceDataType): DataResult<BundleItem> =
        apiClient.get("/api/vod/bundles/item?bundleId=${bundle.id}", BundleItem::class.java)

    /**
     * The wanted state goes as a TvShowFavorite body, and the reply is read as the updated show.
     */
    override suspend fun updateTvShowFavoriteState(tvShowId: Int, isFavorite: Boolean): DataResult<TvShow> =
        apiClient.post("/api/tvshows/favorite", TvShowFavorite(tvShowId, isFavorite), TvShow::class.java)

    /**
     * seasonId is put into the body unchanged, null included, rather than being dropped as in the
     * GET queries; isFinished is sent under the name finished.
     */
    override suspend fun saveTvShowProgress(
        tvShowId: Int,
        seasonId: Int?,
        episodeId: Int,
        position: Long,
        duration: Long,
        isFinished: Boolean,
    ): DataResult<TvShowEpisode> = apiClient.post(
        "/api/tvshows/progress", EpisodeProgress(tvShowId, seasonId, episodeId, position, duration, isFinished),
        TvShowEpisode::class.java,
    )

    /**
     * For 7 this gives "&seasonId=7", and for null an empty string, so the result can be appended
     * right after the other parameters.
     */
    private fun season(seasonId: Int?): String = seasonId?.let { "&seasonId=$it" }.orEmpty()

    /** A page of GET /api/tvshows. */
    private class TvShowsPage(
        @SerializedName("first") val first: Boolean? = null,
        @SerializedName("last") val last: Boolean? = null,
        @SerializedName("content") val content: List<TvShow>? = null,
        @SerializedName("number") val number: Int? = null,
        @SerializedName("totalElements") val totalElements: Int? = null,
    )

    /** A page of GET /api/tvshows/episodes. */
    private class EpisodesPage(
        @SerializedName("first") val first: Boolean? = null,
        @SerializedName("last") val last: Boolean? = null,
        @SerializedName("content") val content: List<TvShowEpisode>? = null,
        @SerializedName("number") val number: Int? = null,
        @SerializedName("totalElements") val totalElements: Int? = null,
    )

    private class Seasons(@SerializedName("content") val content: List<TvShowSeason>? = null)

    private class TvShowFavorite(@SerializedName("tvShowId") val tvShowId: Int, @SerializedName("isFavorite") val isFavorite: Boolean)

    /**
     * The request body of saveTvShowProgress; its serialized names match the parameters except for
     * finished.
     */
    private class EpisodeProgress(
        @SerializedName("tvShowId") val tvShowId: Int,
        @SerializedName("seasonId") val seasonId: Int?,
        @SerializedName("episodeId") val episodeId: Int,
        @SerializedName("position") val position: Long,
        @SerializedName("duration") val duration: Long,
        @SerializedName("finished") val finished: Boolean,
    )
}
