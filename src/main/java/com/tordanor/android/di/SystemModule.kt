/*
 * Builds both providers from the app Context, one of each for the app.
 */
package com.tordanor.android.di

import android.content.Context
import com.tordanor.android.AppLoginSystemProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.login_core.LoginSystemProvider
import dagger.Module
import dagger.Provides

/**
 * What the app and login know of this device and build.
 */
@Module
class SystemModule {
    /**
     * The app-wide SystemProvider, which the login and settings use cases also receive.
     */
    @Provides
    @TordanorApplication
    fun provideSystemProvider(context: Context): SystemProvider = AppSystemProvider(context)

    @Provides
    @TordanorApplication
    fun provideLoginSystemProvider(context: Context): LoginSystemProvider = AppLoginSystemProvider(context)
}
