package com.tordanor.android.di.login

import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginFragment
import com.tordanor.android.login_ui.presentation.stb.StbLoginFragment
import dagger.Subcomponent

/**
 * Gives the login screens the view-model factory, which builds MobileLoginViewModel and StbLoginViewModel from
 * LoginModule's bindings.
 */
@Subcomponent(modules = [ViewModelFactoryModule::class])
interface LoginSubcomponentImpl : FeatureComponent {
    fun inject(fragment: MobileLoginFragment)

    fun inject(fragment: StbLoginFragment)
}
