package com.tordanor.android.di.tv

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.repository.TVRepositoryImpl
import com.tordanor.android.tv_core.TvUseCase
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * The channel repository, the channel model live TV and catch-up share, and live TV's use case: one each for the
 * app, so that MasterBrain and the presenters reach the same TvUseCase.
 */
@Module
class TvModule {
    @Provides
    @TordanorApplication
    fun provideTvRepository(apiClient: ApiClient): TVRepository = TVRepositoryImpl(apiClient)

    @Provides
    @TordanorApplication
    fun provideChannelModel(): ChannelModel = ChannelModel()

    @Provides
    @TordanorApplication
    fun provideTvUseCase(tvRepository: TVRepository, masterBrain: MasterBrain, channelModel: ChannelModel): TvUseCase =
        TvUseCase(tvRepository, masterBrain, channelModel)

    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.TV_PLAYER)
    fun provideTvBrainUseCase(useCase: TvUseCase): BaseUseCase = useCase
}
