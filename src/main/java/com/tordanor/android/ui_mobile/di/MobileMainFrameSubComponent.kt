/*
 * Declares a Dagger subcomponent for the mobile main-frame screens, placing the main-frame
 * view-model bindings and the factory module in one graph so every injected screen resolves
 * against both.
 */
package com.tordanor.android.ui_mobile.di

import com.tordanor.android.base_ui.di.main_frame.MainFrameSingleSubComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.ui_mobile.MobilePipActivity
import com.tordanor.android.ui_mobile.MobileSingleActivity
import com.tordanor.android.ui_mobile.base_controls.MobileClearFragment
import dagger.Subcomponent

@Subcomponent(modules = [MobileMainFrameViewModelModule::class, ViewModelFactoryModule::class])
interface MobileMainFrameSubComponent : MainFrameSingleSubComponent {

    /**
     * Dagger generates one members-injector per overload, chosen by the argument's static type at
     * the call site.
     */
    fun inject(activity: MobileSingleActivity)

    fun inject(activity: MobilePipActivity)

    fun inject(fragment: MobileClearFragment)
}
