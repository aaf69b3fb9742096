package com.tordanor.android.settings_ui.presenter.di

import com.tordanor.android.base_ui.di.FeatureComponent

/**
 * AppComponentsHolder hands this out from getSettingsComponent; the settings screen casts what
 * provideMobileComponent gives to its own subcomponent and injects itself.
 */
interface SettingsSubComponent : FeatureComponent {
    fun provideMobileComponent(): FeatureComponent
}
