/*
 * Wires login: one scoped use case built from seven dependencies, registered in MasterBrain's
 * section map, plus the presenter binding and two view-model map entries keyed by class.
 * LoginSubcomponentImpl brings in the view-model factory, which reads those entries to build the
 * login screens' view models.
 */
package com.tordanor.android.di.login

import androidx.lifecycle.ViewModel
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.push.PushProvider
import com.tordanor.android.base_core.domain.push.PushRepository
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.login_core.LoginRepository
import com.tordanor.android.login_core.LoginSystemProvider
import com.tordanor.android.login_core.LoginUseCase
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel
import com.tordanor.android.login_ui.presentation.stb.StbLoginViewModel
import com.tordanor.android.login_ui.presenter.LoginPresenter
import com.tordanor.android.login_ui.presenter.LoginPresenterImpl
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * Login's use case, one for the app, so that MasterBrain's events (re-login, clear) reach the use case the login
 * screen shows; its presenter, and the login screens' view models for the view-model factory.
 */
@Module
class LoginModule {
    /**
     * The FingerPrintManager passed here is FingerPrintModule's single scoped instance, so the use
     * case and the rest of the app share one fingerprint connection.
     */
    @Provides
    @TordanorApplication
    fun provideLoginUseCase(
        repository: LoginRepository,
        loginSystemProvider: LoginSystemProvider,
        systemProvider: SystemProvider,
        pushRepository: PushRepository,
        pushProvider: PushProvider,
        masterBrain: MasterBrain,
        fingerPrintManager: FingerPrintManager,
    ): LoginUseCase = LoginUseCase(
        repository, loginSystemProvider, systemProvider, pushRepository, pushProvider, masterBrain, fingerPrintManager,
    )

    /**
     * No scope is added here; whether presenters are shared depends on LoginPresenterImpl itself.
     */
    @Provides
    fun provideLoginPresenter(presenter: LoginPresenterImpl): LoginPresenter = presenter

    /**
     * Under LOGIN in the section map; the same object as the directly injected LoginUseCase,
     * because it is scoped.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.LOGIN)
    fun provideLoginBrainUseCase(useCase: LoginUseCase): BaseUseCase = useCase

    /**
     * Keyed by the view-model class, so the factory finds this entry when the phone login screen
     * asks for MobileLoginViewModel.
     */
    @Provides
    @IntoMap
    @ViewModelKey(MobileLoginViewModel::class)
    fun provideMobileLoginViewModel(viewModel: MobileLoginViewModel): ViewModel = viewModel

    /**
     * The TV-box login screen's entry, kept apart from the phone one by its class key.
     */
    @Provides
    @IntoMap
    @ViewModelKey(StbLoginViewModel::class)
    fun provideStbLoginViewModel(viewModel: StbLoginViewModel): ViewModel = viewModel
}
