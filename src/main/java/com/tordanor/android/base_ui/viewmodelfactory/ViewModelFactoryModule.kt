package com.tordanor.android.base_ui.viewmodelfactory

import androidx.lifecycle.ViewModelProvider

import dagger.Binds
import dagger.Module

/**
 * A screen's subcomponent adds this beside its view-model module, so the screen's injected
 * viewModelFactory creates that module's view models.
 */
@Module
interface ViewModelFactoryModule {
    @Binds
    fun bindViewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory
}
