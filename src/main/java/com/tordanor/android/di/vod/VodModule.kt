/*
 * Builds the VOD part of the Dagger graph. Each repository is built on the shared ApiClient, and
 * each use case takes its repository and MasterBrain. The two map entries then put those same
 * use-case objects into the map of BaseUseCase keyed by navigation item.
 */
package com.tordanor.android.di.vod

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.repository.MoviesRepositoryImpl
import com.tordanor.android.repository.TvShowRepositoryImpl
import com.tordanor.android.vod_core.movies.MoviesRepository
import com.tordanor.android.vod_core.movies.MoviesUseCase
import com.tordanor.android.vod_core.tv_show.TvShowRepository
import com.tordanor.android.vod_core.tv_show.TvShowUseCase
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * The movie and TV-show repositories and use cases: one each for the app, so that MasterBrain and the presenters
 * (MoviesPresenterUI, TvShowPresenterUI, injected by their constructors) reach the same use case.
 */
@Module
class VodModule {
    @Provides
    @TordanorApplication
    fun provideMoviesRepository(apiClient: ApiClient): MoviesRepository = MoviesRepositoryImpl(apiClient)

    @Provides
    @TordanorApplication
    fun provideTvShowRepository(apiClient: ApiClient): TvShowRepository = TvShowRepositoryImpl(apiClient)

    @Provides
    @TordanorApplication
    fun provideMoviesUseCase(repository: MoviesRepository, masterBrain: MasterBrain): MoviesUseCase =
        MoviesUseCase(repository, masterBrain)

    @Provides
    @TordanorApplication
    fun provideTvShowUseCase(repository: TvShowRepository, masterBrain: MasterBrain): TvShowUseCase =
        TvShowUseCase(repository, masterBrain)

    /**
     * This binding is not scoped itself. It returns the already scoped MoviesUseCase, so the entry
     * under MOVIE_MAIN is the same object the presenters get. Dagger rejects two bindings under
     * the same key in one map.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.MOVIE_MAIN)
    fun provideMoviesBrainUseCase(useCase: MoviesUseCase): BaseUseCase = useCase

    /**
     * The same as above for TV_SHOW. The key must differ from every other NavigationItemKey in the
     * map.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.TV_SHOW)
    fun provideTvShowBrainUseCase(useCase: TvShowUseCase): BaseUseCase = useCase
}
