/*
 * Internal, so visible only in this module.
 */
package com.tordanor.android.di.settings

import com.tordanor.android.settings_ui.presentation.mobile.di.MobileSettingsFragmentSubComponent
import com.tordanor.android.settings_ui.presenter.di.SettingsSubComponent
import dagger.Subcomponent

/**
 * Hands the settings screen its subcomponent.
 */
@Subcomponent
internal interface SettingsSubComponentImpl : SettingsSubComponent {
    /**
     * Dagger builds the fragment subcomponent each time this is called.
     */
    override fun provideMobileComponent(): MobileSettingsFragmentSubComponent
}
