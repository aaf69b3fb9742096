package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.push.PushProvider
import com.tordanor.android.base_core.domain.push.PushRepository
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.login_core.utils.IsoUtils
import dagger.Reusable
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Dagger may or may not reuse one instance, so the model and flow state here are not guaranteed to
 * be shared between injection sites.
 */
@Reusable
class LoginUseCase @Inject constructor(
    private var repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    private var pushRepository: PushRepository,
    private val pushProvider: PushProvider,
    private val masterBrain: MasterBrain,
    private val fingerPrintManager: FingerPrintManager,
)  : BaseUseCase {

    private val defaultScope = DefaultDomainScope()

    private val loginModel = LoginModel()

    /**
     * With no replay, collectors only see states emitted after they subscribe.
     */
    private val _loginStateFlow = MutableSharedFlow<LoginDomainState>()
    val loginDomainState: SharedFlow<LoginDomainState> = _loginStateFlow

    /**
     * True if either web sign-up redirect or in-app registration is allowed.
     */
    private fun isInAppOrSingUpRegistrationOn() =
        coreSystemProvider.isSignUpRedirectToWebEnable || repository.getIsRegisterAllowed()

    override fun onAction(action: Action) {
        defaultScope.launch {
            SPlog.d("LOGIN_CORE", "user action $action")
        }
    }

    override suspend fun onBrainEvent(event: Event) {
        SPlog.d("LOGIN_CORE", "brain event $event")

        // The flag is set before the begin state is built so that setup can see it's a re-login.
        if (event == BrainEvent.ReLoginEvent) {
            loginModel.reLogin = true
            setupBeginState()
            return
        } else if (event == BrainEvent.ClearEvent) {
            // Clearing drops the fingerprint connection and resets the state to BEGIN.
            fingerPrintManager.disconnect()
            loginModel.loginDomainState = LoginDomainState.BEGIN

        } else if (event is BrainEvent.PreNavigationSetupEvent
            && event.action is LoginAction.UpdateModelAction
        ) {
            // The is-check above guarantees this cast succeeds.
            val action = event.action as LoginAction.UpdateModelAction
            when (action.item) {
                NavigationItems.LOGIN_BEGIN -> {
                    loginModel.loginDomainState = LoginDomainState.BEGIN
                }

                NavigationItems.LOGIN_SELECT_CREDENTIAL                -> {

                    // Stored before the pin-only return so both paths keep the back target.
                    loginModel.backToAfterGuestSign = action.backTo

                    // Pin-only login skips the credential-type screens and returns before any
                    // other state is assigned.
                    if(AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState(null)
                        return
                    }

                    loginModel.loginDomainState = if (coreSystemProvider.isDeviceTVBox) {
                        if (AppConfigProvider.config.getIsLoginByQREnabled()) {
                            val showFooterButton =
                                (loginSystemProvider.isNoraGo() && isThemeSelectNeed()) || AppConfigProvider.config.isGuestMode
                            LoginDomainState.CredentialsTypeSelection(
                                showFooterButton = showFooterButton,
                                isInAppOrSingUpRegistrationOn = isInAppOrSingUpRegistrationOn(),
                                socialDTO = SocialLoginDto(
                                    repository.facebookAppId,
                                    repository.facebookClientToken,
                                    repository.getIsFacebookLoginAllowed(),
                                    loginModel.isNeedLogOutFacebook
                                ),
                                loginSubState = null,
                            )
                        } else {
                            // Inside the TV-box branch the first term is true, so the button shows
                            // when the app is NoraGo, theme selection is needed or guest mode is
                            // on. For example, plain TV with no theme selection and no guest mode
                            // gives false.
                            val showFooterButton =
                                (coreSystemProvider.isDeviceTVBox && !loginSystemProvider.isNoraGo() && !isThemeSelectNeed() && !AppConfigProvider.config.isGuestMode)
                                    .not()
                            LoginDomainState.CredentialUsPsw(
                                null,
                                isResetPasswordAllowed = repository.getIsResetPasswordAllowed(),
                                showFooterButton = showFooterButton,
                                isInAppOrSingUpRegistrationOn = isInAppOrSingUpRegistrationOn(),
                                socialDTO = formSocialDTO()
                            )
                        }
                    } else {
                        // The phone sub-state exists only when phone login is enabled. Its prefix
                        // comes from the stored country ISO.
                        val loginByPhoneState = if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) {
                            val prefix = IsoUtils.getPhonePrefix(repository.countryIso)
                            CredentialUsPswSubState.Phone(prefix, null)
                        } else null

                        // Off a TV box the first term is false, so the negation makes this true
                        // and the button is shown.
                        val showFooterButton =
                            (coreSystemProvider.isDeviceTVBox && !loginSystemProvider.isNoraGo() && !isThemeSelectNeed() && !AppConfigProvider.config.isGuestMode)
                                .not()
                        LoginDomainState.CredentialUsPsw(
                            null,
                            isResetPasswordAllowed = repository.getIsResetPasswordAllowed(),
                            showFooterButton = showFooterButton,
                            isInAppOrSingUpRegistrationOn = isInAppOrSingUpRegistrationOn(),
                            socialDTO = formSocialDTO(),
                            loginByPhoneState = loginByPhoneState
                        )

                    }
                }

                NavigationItems.LOGIN_CHANGE_PIN                       -> {
                    setupCredentialLinkCodeState()
                }

                NavigationItems.LOGIN_CHANGE_PID                       -> {
                    loginModel.backToAfterGuestSign = action.backTo

                    loginModel.loginDomainState = LoginDomainState.PROVIDER(
                        null,
                        showLessProviders = loginSystemProvider.isNoraGo() && (isThemeSelectNeed() || AppConfigProvider.config.isGuestMode)
                    )
                }
                else                                                   -> {}
            }
        }
    }
}
