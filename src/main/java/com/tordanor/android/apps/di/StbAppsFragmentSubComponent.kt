package com.tordanor.android.apps.di

import com.tordanor.android.apps.StbAppsFragment
import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import dagger.Subcomponent

/**
 * Gives the apps screen the view-model factory, which builds StbAppsViewModel.
 */
@Subcomponent(modules = [StbAppsViewModelModule::class, ViewModelFactoryModule::class])
interface StbAppsFragmentSubComponent : FeatureComponent {
    fun inject(fragment: StbAppsFragment)
}
