/*
 * Declares the Dagger subcomponent that injects MobileMediaFragment, using the view-model factory
 * module and a binding. The binding puts MobileMediaViewModel into the ViewModel multibinding map
 * under its class key, so the factory can build it with its injected presenter.
 */
package com.tordanor.media_ui.presentation.mobile.di

import androidx.lifecycle.ViewModel

import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.media_ui.presentation.mobile.MobileMediaFragment
import com.tordanor.media_ui.presentation.mobile.MobileMediaViewModel

import dagger.Binds
import dagger.Module
import dagger.Subcomponent
import dagger.multibindings.IntoMap

@Subcomponent(modules = [MobileMediaViewModelModule::class, ViewModelFactoryModule::class])
interface MobileMediaFragmentSubcomponent {
    fun inject(fragment: MobileMediaFragment)
}

@Module
interface MobileMediaViewModelModule {
    @Binds
    @IntoMap
    @ViewModelKey(MobileMediaViewModel::class)
    fun bindMobileMediaViewModel(viewModel: MobileMediaViewModel): ViewModel
}
