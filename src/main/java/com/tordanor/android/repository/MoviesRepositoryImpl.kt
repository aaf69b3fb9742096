/*
 * Gives access to the movie catalogue through the API client. Every call is a suspend function
 * that returns a DataResult. Lists, categories, single movies and bundles, and play URLs are
 * fetched, and favorite and progress changes are posted. List replies arrive in private wrapper
 * shapes and are turned into domain types through mapData, while single items and URLs parse
 * straight into the domain class. Values are put into the query string as they are, and only the
 * search text is URL-encoded.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.vod_core.movies.MoviesRepository
import java.net.URLEncoder
import javax.inject.Inject

/**
 * The movies over the API client; nothing is kept here.
 */
class MoviesRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : MoviesRepository {

    /**
     * Only q can hold arbitrary text, so only it is encoded, in form style: "star wars" goes out
     * as star+wars. A null body gives null data rather than an empty Content.
     */
    override suspend fun getMovies(categoryId: Int, q: String, page: Int, pageSize: Int): DataResult<Content<Movie>> =
        apiClient.get(
            "/api/movies?categoryId=$categoryId&q=${URLEncoder.encode(q, "UTF-8")}&page=$page&size=$pageSize",
            MoviesPage::class.java,
        ).mapData { it?.run { Content(first, last, content, number, totalElements) } }

    /**
     * A null body or a missing content field gives null data, not an empty list.
     */
    override suspend fun getMovieCategories(): DataResult<List<VodCategory>> =
        apiClient.get("/api/movies/categories", VodCategories::class.java).mapData { it?.content }

    /**
     * Only the id is taken from the passed movie; the result is the server's current copy, not the
     * argument updated.
     */
    override suspend fun updateSingleMovie(movie: Movie): DataResult<Movie> =
        apiClient.get("/api/movies/item?movieId=${movie.id}", Movie::class.java)

    /** VOD bundles are one kind whatever the list, so dataType is not sent. */
    override suspend fun updateSingleBundle(bundle: BundleItem, dataType: SourceDataType): DataResult<BundleItem> =
        apiClient.get("/api/vod/bundles/item?bundleId=${bundle.id}", BundleItem::class.java)

    override suspend fun getMovieUrl(id: Int): DataResult<MediaUrl> =
        apiClient.get("/api/movies/url?movieId=$id", MediaUrl::class.java)

    /**
     * The body is serialised as movieId and isFavorite, and the server's updated Movie comes back.
     */
    override suspend fun updateMovieFavoriteState(movieId: Int, isFavorite: Boolean): DataResult<Movie> =
        apiClient.post("/api/movies/favorite", MovieFavorite(movieId, isFavorite), Movie::class.java)

    /**
     * isFinished is sent under the JSON key "finished" (see MovieProgress), and the reply parses
     * as the updated Movie.
     */
    override suspend fun saveMoviePlayingPosition(movieId: Int, position: Long, duration: Long, isFinished: Boolean): DataResult<Movie> =
        apiClient.post("/api/movies/progress", MovieProgress(movieId, position, duration, isFinished), Movie::class.java)

    /** A page of GET /api/movies. */
    private class MoviesPage(
        @SerializedName("first") val first: Boolean? = null,
        @SerializedName("last") val last: Boolean? = null,
        @SerializedName("content") val content: List<Movie>? = null,
        @SerializedName("number") val number: Int? = null,
        @SerializedName("totalElements") val totalElements: Int? = null,
    )

    private class MovieFavorite(@SerializedName("movieId") val movieId: Int, @SerializedName("isFavorite") val isFavorite: Boolean)

    private class MovieProgress(
        @SerializedName("movieId") val movieId: Int,
        @SerializedName("position") val position: Long,
        @SerializedName("duration") val duration: Long,
        @SerializedName("finished") val finished: Boolean,
    )
}

/**
 * The categories of GET /api/movies/categories and /api/tvshows/categories.
 */
internal class VodCategories(@SerializedName("content") val content: List<VodCategory>? = null)
