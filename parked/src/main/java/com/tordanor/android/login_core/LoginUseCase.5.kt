package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.login_core.utils.IsoUtils
import dagger.Reusable

@Reusable
class LoginUseCase(
    var repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    val masterBrain: MasterBrain,
    val loginModel: LoginModel,
) : BaseUseCase {

    // Moves the login flow one step back from the current login state
    suspend fun onBackToPreviousState() {
        // Every branch below dispatches on this single snapshot, so a state applied during this
        // call does not affect which branch runs.
        val currentLoginDomainState = loginModel.loginDomainState
        SPlog.d("LOGIN_CORE_usecase", "back from $currentLoginDomainState ${repository.getIsRegisterAllowed()}")
        // Guest mode leaves the login flow for loginModel.backToAfterGuestSign. Otherwise theme
        // selection comes before re-applying the provider state.
        if (currentLoginDomainState is LoginDomainState.PROVIDER) {
            if (AppConfigProvider.config.isGuestMode) {
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                if (isThemeSelectNeed()) {
                    setupThemeState()
                    return
                }
                // Provider selection has no earlier login step, so the same state is applied
                // again.
                applyState(currentLoginDomainState)
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialsTypeSelection || currentLoginDomainState is LoginDomainState.LoginByQR) {
            if (AppConfigProvider.config.isGuestMode) {
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                // On NoraGo the redirect is reset before going back to provider selection, so the
                // provider screen opens with no redirect.
                if (loginSystemProvider.isNoraGo) {
                    repository.resetRedirect()
                    setupProviderState(null)
                } else if (isThemeSelectNeed()) {
                    setupThemeState()
                    return
                } else {
                    applyState(currentLoginDomainState)
                }
            }
        } else if (currentLoginDomainState is LoginDomainState.InAppRegistrationState) {
            val oldState = currentLoginDomainState as LoginDomainState.InAppRegistrationState
            // Going back from Verify returns to Creating. It keeps the subscriber and the
            // sub-state and clears the other two fields.
            if (oldState.inAppState is InAppState.Verify) {
                applyState(
                    LoginDomainState.InAppRegistrationState(
                        InAppState.Creating,
                        null,
                        oldState.subscriber,
                        null,
                        oldState.inAppRegistrationSubState,
                    )
                )
            } else {
                // Leaving registration opens username/password. An Email registration sub-state
                // carries over as the Email credential sub-state, and any other sub-state falls
                // back to the default (null).
                setupCredentialUswPswState(subState = if (oldState.inAppRegistrationSubState == InAppRegistrationSubState.Email) CredentialUsPswSubState.Email else null)
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialUsPsw) {
            // On a TV box with QR login enabled, back always goes to credential type selection.
            // The guest, NoraGo and theme checks apply only when QR login is off.
            if (coreSystemProvider.isDeviceTVBox) {
                if (AppConfigProvider.config.getIsLoginByQREnabled()) {
                    setupSelectCredentialsTypeState()
                } else if (AppConfigProvider.config.isGuestMode) {
                    masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                    return
                } else {
                    if (loginSystemProvider.isNoraGo) {
                        repository.resetRedirect()
                        setupProviderState(null)
                    } else if (isThemeSelectNeed()) {
                        setupThemeState()
                    } else {
                        applyState(currentLoginDomainState)
                    }
                }
            } else if (AppConfigProvider.config.isGuestMode) {
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                if (loginSystemProvider.isNoraGo) {
                    repository.resetRedirect()
                    setupProviderState(null)
                } else if (isThemeSelectNeed()) {
                    setupThemeState()
                } else {
                    applyState(currentLoginDomainState)
                }
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialLink) {
            // With PIN-only login, theme selection wins over guest navigation. If neither applies,
            // the method ends without applying any state.
            if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                if (isThemeSelectNeed()) {
                    setupThemeState()
                } else if (AppConfigProvider.config.isGuestMode) {
                    masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                    return
                }
            } else {
                // Without PIN-only login, the link screen returns to credential selection or
                // username/password.
                chooseStateSelectCredsOrUsrPsw()
            }
        } else if (currentLoginDomainState is LoginDomainState.SecurityCode) {
            // With PIN-only login, the security code screen steps back to the credential link code
            // screen.
            if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                setupCredentialLinkCodeState()
            } else {
                chooseStateSelectCredsOrUsrPsw()
            }
        } else if (currentLoginDomainState is LoginDomainState.ForgotPassword) {
            // Each forgot-password step goes back one step. ChangePassword returns to Verify with
            // the same email, registerData, remainsSeconds and spamTimeStart, so the countdown
            // continues rather than restarting.
            when (val passwordState = currentLoginDomainState.passwordState) {
                is ForgotPasswordState.Verify -> applyState(
                    LoginDomainState.ForgotPassword(
                        null,
                        ForgotPasswordState.Begin(
                            passwordState.email,
                            null,
                            null,
                            0L
                        ),
                        null
                    )
                )
                is ForgotPasswordState.ChangePassword -> applyState(
                    LoginDomainState.ForgotPassword(
                        null,
                        ForgotPasswordState.Verify(
                            passwordState.email,
                            passwordState.registerData,
                            passwordState.remainsSeconds,
                            passwordState.spamTimeStart
                        ),
                        null
                    )
                )
                else -> applyState(
                    LoginDomainState.CredentialUsPsw(
                        null,
                        repository.getIsResetPasswordAllowed(),
                        !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                        isInAppOrSingUpRegistrationOn(),
                        formSocialDTO(),
                        if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Email else null
                    )
                )
            }
        } else if (currentLoginDomainState is LoginDomainState.CreateProfile) {
            // processProfiles chooses the next state itself, so nothing is applied here.
            processProfiles()
            return
        } else if (currentLoginDomainState is LoginDomainState.VerifySmsCode) {
            // VerifySmsCode wraps the state it was entered from. Back rebuilds that origin from
            // scratch with its input fields cleared. The phone prefix comes from the repository's
            // country ISO.
            val stateVerify = currentLoginDomainState as LoginDomainState.VerifySmsCode
            when (val state = stateVerify.state) {
                is LoginDomainState.CredentialUsPsw ->
                    applyState(
                        LoginDomainState.CredentialUsPsw(
                            null,
                            repository.getIsResetPasswordAllowed(),
                            !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                            isInAppOrSingUpRegistrationOn(),
                            formSocialDTO(),
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                        )
                    )
                is LoginDomainState.InAppRegistrationState ->
                    applyState(
                        LoginDomainState.InAppRegistrationState(
                            InAppState.Creating,
                            null,
                            null,
                            null,
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null) else null
                        )
                    )
                is LoginDomainState.VerifySmsCode -> {
                    // A nested VerifySmsCode is unwrapped exactly one more level. Anything not
                    // recognised falls back to username/password.
                    when (val subState = state.state) {
                        is LoginDomainState.CredentialUsPsw ->
                            applyState(
                                LoginDomainState.CredentialUsPsw(
                                    null,
                                    repository.getIsResetPasswordAllowed(),
                                    !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                                    isInAppOrSingUpRegistrationOn(),
                                    formSocialDTO(),
                                    if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                                )
                            )
                        is LoginDomainState.InAppRegistrationState -> applyState(
                            LoginDomainState.InAppRegistrationState(
                                InAppState.Creating,
                                null,
                                null,
                                null,
                                if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null) else null
                            )
                        )
                        else ->
                            applyState(
                                LoginDomainState.CredentialUsPsw(
                                    null,
                                    repository.getIsResetPasswordAllowed(),
                                    !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                                    isInAppOrSingUpRegistrationOn(),
                                    formSocialDTO(),
                                    if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                                )
                            )
                    }
                }
                else ->
                    applyState(
                        LoginDomainState.CredentialUsPsw(
                            null,
                            repository.getIsResetPasswordAllowed(),
                            !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                            isInAppOrSingUpRegistrationOn(),
                            formSocialDTO(),
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                        )
                    )
            }
        } else {
            // Any other state is applied again unchanged.
            applyState(currentLoginDomainState)
        }
    }

    /**
     * The Facebook settings are read from the repository on every call, so each rebuilt state gets
     * the current values. The argument order is app id, client token, allowed flag, logout flag.
     */
    private fun formSocialDTO(): SocialLoginDto {
        val isSocialLoginAllowed = repository.getIsFacebookLoginAllowed()
        val facebookAppId = repository.getFacebookAppId()
        val clientToken = repository.getFacebookClientToken()
        val isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook

        return SocialLoginDto(facebookAppId, clientToken, isSocialLoginAllowed, isNeedLogOutFacebook)
    }
}
