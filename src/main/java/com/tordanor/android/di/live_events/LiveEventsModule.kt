/*
 * Chains ApiClient, then the repository, then the use case, and registers the use case in
 * MasterBrain's section map, all scoped to the app.
 */
package com.tordanor.android.di.live_events

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.live_events_core.LiveEventsRepository
import com.tordanor.android.live_events_core.LiveEventsUseCase
import com.tordanor.android.repository.LiveEventsRepositoryImpl
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * The live-events repository and use case: one use case for the app, so that MasterBrain and the presenter
 * reach the same one.
 */
@Module
class LiveEventsModule {
    /**
     * One repository over the shared ApiClient, so it uses the same server URL and session as the
     * others.
     */
    @Provides
    @TordanorApplication
    fun provideLiveEventsRepository(apiClient: ApiClient): LiveEventsRepository = LiveEventsRepositoryImpl(apiClient)

    @Provides
    @TordanorApplication
    fun provideLiveEventsUseCase(repository: LiveEventsRepository, masterBrain: MasterBrain): LiveEventsUseCase =
        LiveEventsUseCase(repository, masterBrain)

    /**
     * The map entry under LIVE_EVENTS_MAIN is the same scoped use case object the presenter gets.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.LIVE_EVENTS_MAIN)
    fun provideLiveEventsBrainUseCase(useCase: LiveEventsUseCase): BaseUseCase = useCase
}
