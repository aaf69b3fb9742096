package com.tordanor.android.di.login

import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelFactoryModule
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginFragment
import dagger.Subcomponent

/**
 * Gives the login screen the view-model factory, which builds MobileLoginViewModel from LoginModule's binding.
 */
@Subcomponent(modules = [ViewModelFactoryModule::class])
interface LoginSubcomponentImpl : FeatureComponent {
    fun inject(fragment: MobileLoginFragment)
}
