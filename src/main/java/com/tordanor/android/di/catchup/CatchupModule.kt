/*
 * Registers catch-up's use case with MasterBrain's section map and shares that same object with
 * direct injections. It needs TVRepository, MasterBrain and ChannelModel bound elsewhere.
 */
package com.tordanor.android.di.catchup

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.catchup_core.CatchupUseCase
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * Catch-up's use case, one for the app, so that MasterBrain and the presenters reach the same one.
 */
@Module
class CatchupModule {
    @Provides
    @TordanorApplication
    fun provideCatchupUseCase(tvRepository: TVRepository, masterBrain: MasterBrain, channelModel: ChannelModel): CatchupUseCase =
        CatchupUseCase(tvRepository, masterBrain, channelModel)

    /**
     * Adds an entry under CATCH_UP to the BaseUseCase map; because the use case is scoped, the
     * entry is the instance injected elsewhere. Dagger rejects two entries with the same key when
     * it builds the graph.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.CATCH_UP)
    fun provideCatchupBrainUseCase(useCase: CatchupUseCase): BaseUseCase = useCase
}
