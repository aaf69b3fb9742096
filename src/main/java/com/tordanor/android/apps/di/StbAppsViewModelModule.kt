package com.tordanor.android.apps.di

import androidx.lifecycle.ViewModel
import com.tordanor.android.apps.StbAppsViewModel
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class StbAppsViewModelModule {

    /**
     * Adds StbAppsViewModel under its class key, for the apps screen's view-model factory.
     */
    @Binds
    @IntoMap
    @ViewModelKey(StbAppsViewModel::class)
    abstract fun getStbAppsViewModel(viewModel: StbAppsViewModel): ViewModel
}
