/*
 * Builds one scoped MainFrameUseCase from the main frame repository, MasterBrain, TVRepository and
 * the on-device media data source, and binds the presenter interface to its implementation.
 */
package com.tordanor.android.di.mainFrame

import com.tordanor.android.base_core.domain.main_frame.MainFrameRepository
import com.tordanor.android.base_core.domain.main_frame.MainFrameUseCase
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.base_ui.main_frame.MainFramePresenter
import com.tordanor.android.base_ui.main_frame.MainFramePresenterImpl
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import dagger.Module
import dagger.Provides

/**
 * One main frame for the app, so that MasterBrain and every host screen's presenter reach the same state.
 */
@Module
class MainFrameModule {
    /**
     * The MediaRepositoryDataSource passed here is MediaModule's binding, MediaDataSourceImpl.
     */
    @Provides
    @TordanorApplication
    fun provideMainFrameUseCase(
        repository: MainFrameRepository,
        masterBrain: MasterBrain,
        tvRepository: TVRepository,
        maintenanceRepository: MediaRepositoryDataSource,
    ): MainFrameUseCase = MainFrameUseCase(repository, masterBrain, tvRepository, maintenanceRepository)

    /**
     * Unscoped binding of the interface to MainFramePresenterImpl, which Dagger builds through its
     * injectable constructor.
     */
    @Provides
    fun provideMainFramePresenter(presenter: MainFramePresenterImpl): MainFramePresenter = presenter
}
