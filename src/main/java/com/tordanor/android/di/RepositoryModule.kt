/*
 * Builds the app-wide data layer in dependency order: preferences first, then the ApiClient over
 * them, then both repositories over both. The @TordanorApplication bindings are created once per
 * application component.
 */
package com.tordanor.android.di

import android.content.Context
import com.tordanor.android.base_core.domain.main_frame.MainFrameRepository
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginRepository
import com.tordanor.android.repository.LoginRepositoryImpl
import com.tordanor.android.repository.MainFrameRepositoryImpl
import com.tordanor.android.repository.gateways.db.SharedPreferencesGet
import dagger.Module
import dagger.Provides

/**
 * The app's SharedPreferences, the one API client every repository calls the server through, and the main frame's
 * and login's repositories over them: one each for the app.
 */
@Module
class RepositoryModule {
    @Provides
    @TordanorApplication
    fun providePreferences(context: Context): TordanorSharedPreferences = TordanorSharedPreferences(context)

    /**
     * Unscoped, but it returns the scoped preferences, so SharedPreferencesGet is the same object.
     */
    @Provides
    fun provideSharedPreferencesGet(preferences: TordanorSharedPreferences): SharedPreferencesGet = preferences

    /**
     * The client reads the base URL and session id from this preferences object on each request.
     */
    @Provides
    @TordanorApplication
    fun provideApiClient(preferences: TordanorSharedPreferences): ApiClient = ApiClient(preferences)

    /**
     * Shares the one ApiClient with login, so recreate() changes the client both use.
     */
    @Provides
    @TordanorApplication
    fun provideMainFrameRepository(preferences: TordanorSharedPreferences, apiClient: ApiClient): MainFrameRepository =
        MainFrameRepositoryImpl(preferences, apiClient)

    @Provides
    @TordanorApplication
    fun provideLoginRepository(preferences: TordanorSharedPreferences, apiClient: ApiClient): LoginRepository =
        LoginRepositoryImpl(preferences, apiClient)
}
