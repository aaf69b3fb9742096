/*
 * Declares the Dagger subcomponent that injects StbMediaFragment. Its module binds
 * StbMediaViewModel into the ViewModel multibinding map under its class key, so the factory module
 * can build it with its presenter, data source and UDP engine.
 */
package com.tordanor.media_ui.presentation.stb.di

import androidx.lifecycle.ViewModel

import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.media_ui.presentation.stb.StbMediaFragment
import com.tordanor.media_ui.presentation.stb.StbMediaViewModel

import dagger.Binds
import dagger.Module
import dagger.Subcomponent
import dagger.multibindings.IntoMap

@Subcomponent(modules = [StbMediaViewModelModule::class, ViewModelFactoryModule::class])
interface StbMediaFragmentSubcomponent {
    fun inject(fragment: StbMediaFragment)
}

@Module
interface StbMediaViewModelModule {
    @Binds
    @IntoMap
    @ViewModelKey(StbMediaViewModel::class)
    fun bindStbMediaViewModel(viewModel: StbMediaViewModel): ViewModel
}
