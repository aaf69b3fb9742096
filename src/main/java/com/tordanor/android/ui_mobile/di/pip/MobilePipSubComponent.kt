/*
 * Dagger subcomponent for the mobile picture-in-picture screen, installing its view-model bindings
 * alongside the factory module and filling MobilePipFragment's injected members.
 */
package com.tordanor.android.ui_mobile.di.pip

import com.tordanor.android.base_ui.di.pip.PipSingleSubComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.ui_mobile.pip.MobilePipFragment
import dagger.Subcomponent

@Subcomponent(modules = [MobilePipViewModelModule::class, ViewModelFactoryModule::class])
interface MobilePipSubComponent : PipSingleSubComponent {

    fun inject(fragment: MobilePipFragment)
}
