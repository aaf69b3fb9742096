package com.tordanor.android.vod_core.movies

import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.movie.Movie

/**
 * The movies of the account on the server.
 */
interface MoviesRepository {
    /** A page of the movies of a category or its sub-categories (0: all) whose name holds q. */
    suspend fun getMovies(categoryId: Int, q: String, page: Int, pageSize: Int): DataResult<Content<Movie>>

    /** The main categories. */
    suspend fun getMovieCategories(): DataResult<List<VodCategory>>

    /** The movie as the server has it now: its purchase, favourite state and position. */
    suspend fun updateSingleMovie(movie: Movie): DataResult<Movie>

    /** The bundle's purchase as the server has it now. */
    suspend fun updateSingleBundle(bundle: BundleItem, dataType: SourceDataType): DataResult<BundleItem>

    /** The stream of a movie the account may play. */
    suspend fun getMovieUrl(id: Int): DataResult<MediaUrl>

    suspend fun updateMovieFavoriteState(movieId: Int, isFavorite: Boolean): DataResult<Movie>

    /** Stores where the account stopped watching, in milliseconds; the movie comes back with it. */
    suspend fun saveMoviePlayingPosition(movieId: Int, position: Long, duration: Long, isFinished: Boolean): DataResult<Movie>
}
