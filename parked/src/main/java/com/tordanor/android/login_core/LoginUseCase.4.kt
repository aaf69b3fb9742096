package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginAnnouncement
import com.tordanor.android.login_core.utils.IsoUtils
import dagger.Reusable
import javax.inject.Inject
import kotlinx.coroutines.launch

@Reusable
class LoginUseCase @Inject constructor(
    private val repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    private val defaultScope: DefaultDomainScope
) : BaseUseCase {

    private val loginModel = LoginModel()

    suspend fun setupBeginState() {
        applyState(LoginDomainState.BEGIN)

        // The pid read here decides every branch below. A null pid means no pid is available.
        val actualPin = handleActualPid(null)
        // Theme selection comes before every login path. Until loginModel marks a theme as
        // selected, this returns without attempting login.
        if (isThemeSelectNeed() && !loginModel.isThemeSelected) {
            setupThemeState()
            return
        }

        // When this flag is set and there is no pid, only an auto-login launcher logs in directly.
        // Everything else goes to the provider screen.
        if (loginSystemProvider.isNoraGo() && actualPin == null) {
            if (coreSystemProvider.isAutoLogin() && coreSystemProvider.isLauncher()) {
                loginDefault()
            } else {
                setupProviderState()
            }
            return
        }
        // && binds tighter than ||, so a re-login always goes straight to loginDefault. It does
        // this whatever the pid or auto-login setting.
        if (!coreSystemProvider.isAutoLogin() && actualPin != null || loginModel.isReLogin) {
            loginDefault()
            return
        }

        // Features data is prepared only when this flag is off and there is no pid. In both cases
        // loginDefault still runs.
        if (!isNoraGo() && actualPin == null) {
            setupIsFeaturesData()
        }
        loginDefault()
    }

    private suspend fun setupSelectCredentialsTypeState() {
        // The portrait flag is also set on first launch and in guest mode, not only when the
        // provider flag is set.
        val isNoraGo = (isFirstAppLaunch() || loginSystemProvider.isNoraGo() || AppConfigProvider.config.isGuestMode)
        val isRegistrationOn = isInAppOrSingUpRegistrationOn()
        val isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed()
        val facebookAppId = repository.getFacebookAppId()
        val facebookClientToken = repository.getFacebookClientToken()
        val isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
        val socialDTO = SocialLoginDto(facebookAppId, facebookClientToken, isFacebookLoginAllowed, isNeedLogOutFacebook)
        applyState(LoginDomainState.CredentialsTypeSelection(isNoraGoPortrait = isNoraGo, isRegistrationOn = isRegistrationOn, socialDTO = socialDTO))
    }

    private suspend fun setupCredentialUswPswState(errorBlock: LoginStateErrorBlock? = null, subState: CredentialUsPswSubState? = null) {
        // With phone login disabled, any given subState is dropped and the screen gets a null
        // sub-state.
        var actualUswPswState: CredentialUsPswSubState? = if (AppConfigProvider.config.isLoginByPhoneEnabled) {
            subState ?: CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null)
        } else {
            null
        }

        // A phone sub-state always restarts with the prefix of the current country
        if (actualUswPswState is CredentialUsPswSubState.Phone) {
            actualUswPswState = CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null)
        }

        applyState(
            LoginDomainState.CredentialUsPsw(
                errorBlock,
                isForgotPasswordAvailable = repository.getIsResetPasswordAllowed(),
                isShowSignIn = !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo() || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                isRegistrationOn = isInAppOrSingUpRegistrationOn(),
                socialDTO = formSocialDTO(),
                actualUswPswState
            )
        )
    }

    private suspend fun setupCredentialLinkCodeState(errorBlock: LoginStateErrorBlock? = null) {
        applyState(
            LoginDomainState.CredentialLink(
                errorBlock,
                isShowSignIn = !AppConfigProvider.config.isOnlyPinLoginAvailable || loginSystemProvider.isNoraGo() || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
            )
        )
    }

    private suspend fun setupChooseProfileState(profiles: List<Profile>) {
        applyState(
            LoginDomainState.ChooseProfile(profiles)
        )
    }

    private suspend fun setupSecurityCodeState(
        errorBlock: LoginStateErrorBlock? = null,
        pid: String? = null,
        password: String? = null,
        userName: String? = null,
        linkCode: String? = null,
        accessToken: String
    ) {
        applyState(
            LoginDomainState.SecurityCode(
                errorStateBlock = errorBlock,
                providedPid = pid,
                providedPassword = password,
                providedLogin = userName,
                accessToken = accessToken,
                provisionCode = linkCode
            )
        )
    }

    internal suspend fun setupBeginInAppState(previousSubscriber: Subscriber?, errorBlock: LoginStateErrorBlock?, subState: InAppRegistrationSubState?) {
        // Only a null subState (a fresh entry) shows the request state first. Passing a subState
        // updates the screen without it.
        subState ?: run { applyState(loginModel.changeStateToRequest()) }
        var actualUswPswState: InAppRegistrationSubState? = if (AppConfigProvider.config.isLoginByPhoneEnabled) {
            subState ?: InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null)
        } else {
            null
        }

        // A phone sub-state always restarts with the prefix of the current country
        if (actualUswPswState is InAppRegistrationSubState.Phone) {
            actualUswPswState = InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null)
        }

        applyState(
            LoginDomainState.InAppRegistrationState(
                InAppState.Creating,
                errorBlock,
                previousSubscriber,
                null,
                actualUswPswState
            )
        )
    }

    private suspend fun setupToaState(toaAnnouncement: LoginAnnouncement) {
        applyState(LoginDomainState.TOA(toaAnnouncement))
    }

    internal suspend fun doAcceptToa() {
        // This work runs in defaultScope, so the call returns before the request finishes.
        defaultScope.launch {
            applyState(loginModel.changeStateToRequest())
            val resultRequest =
                try {
                    repository.acceptTOA()
                } catch (e: Exception) {
                    DataResult.error(e.message, null, e)
                }
            when (val status = resultRequest.requestStatus) {
                is RequestStatus.SUCCESS -> processProfiles()
                is RequestStatus.ERROR -> handleErrorStatus(status, resultRequest, null)
            }
        }
    }

    internal suspend fun setupCreateProfileState() {
        applyState(LoginDomainState.CreateProfile)
    }

    private suspend fun setupProviderState(errorBlock: LoginStateErrorBlock? = null) {
        // This is true only when both the provider flag is set and theme selection is needed.
        val isNoraGo = (loginSystemProvider.isNoraGo() && isThemeSelectNeed())
        applyState(LoginDomainState.PROVIDER(errorBlock, isNoraGo))
    }

    private suspend fun setupThemeState() {
        // Clearing this sends the next setupBeginState back to the theme screen until a selection
        // is recorded.
        loginModel.isThemeSelected = false
        applyState(LoginDomainState.ThemeSelect)
    }
}
