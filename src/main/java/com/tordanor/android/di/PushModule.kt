package com.tordanor.android.di

import com.tordanor.android.AppPushProvider
import com.tordanor.android.base_core.domain.push.PushProvider
import com.tordanor.android.base_core.domain.push.PushRepository
import com.tordanor.android.repository.PushRepositoryImpl
import dagger.Module
import dagger.Provides

/**
 * The device's push token and the server call that registers it.
 */
@Module
class PushModule {
    @Provides
    fun providePushRepository(repository: PushRepositoryImpl): PushRepository = repository

    @Provides
    fun providePushProvider(provider: AppPushProvider): PushProvider = provider
}
