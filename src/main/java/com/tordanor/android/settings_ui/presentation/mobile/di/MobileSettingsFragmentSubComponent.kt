package com.tordanor.android.settings_ui.presentation.mobile.di

import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.settings_ui.presentation.mobile.MobileSettingsFragment
import dagger.Subcomponent

/**
 * Gives the settings screen the view-model factory, which builds MobileSettingsViewModel from SettingsModule's
 * binding.
 */
@Subcomponent(modules = [ViewModelFactoryModule::class])
internal interface MobileSettingsFragmentSubComponent : FeatureComponent {
    fun inject(fragment: MobileSettingsFragment)
}
