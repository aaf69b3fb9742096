package com.tordanor.android.login_ui.presentation.mobile

import android.content.Context
import androidx.lifecycle.ViewModel
import com.tordanor.android.base_core.PidBlackList
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.CredentialRegistrationAction
import com.tordanor.android.login_ui.presentation.mobile.compose.DialogRegistrationAction
import com.tordanor.android.login_ui.presentation.mobile.compose.RegistrationOpenAction
import com.tordanor.android.login_ui.presentation.mobile.compose.SecurityCodeLoginAction
import com.tordanor.android.login_ui.presenter.LoginPresenter
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow

/**
 * The mobile login screens' view model: every action goes to loginPresenter and the login state is
 * read from it, so it holds no login state of its own. The members are named after the screen
 * callbacks they are wired to in LoginScreen.
 */
class MobileLoginViewModel @Inject constructor(
    private val loginPresenter: LoginPresenter,
) : ViewModel() {

    /**
     * The provider id the login knows, shown on the provider screen.
     */
    val PID: String?
        get() = loginPresenter.getPID()

    fun onAction(action: Action) {
        loginPresenter.onAction(action)
    }

    fun linkLoginState(): SharedFlow<LoginDomainState> = loginPresenter.linkDomainState()

    fun getAppLogoID(theme: AppTheme): Int = loginPresenter.getAppLogoID(theme)

    // Back buttons: the use case goes back to the state before the current one.
    fun backButtonClick() = onAction(LoginAction.BackAction)

    fun actionChooseProfileBackButton() = onAction(LoginAction.BackAction)

    fun actionProviderBackButton() = onAction(LoginAction.BackAction)

    fun actionPinCodeBackButton() = onAction(LoginAction.BackAction)

    fun actionLoginSecurityCodeBackButton() = onAction(LoginAction.BackAction)

    /**
     * The context comes with the name from the submit component and is not needed here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun actionCreateProfile(profileName: String, context: Context) =
        onAction(LoginAction.OnCreateProfileAction(profileName.trim()))

    fun actionChooseProfile(profile: Profile) = onAction(LoginAction.OnChooseProfileAction(profile))

    fun actionQrVerify(pid: String, context: Context) = loginProcess(context, pid = pid, isGuestMode = false)

    fun actionPinCode(linkCode: String, context: Context) = loginProcess(context, linkCode = linkCode, isGuestMode = false)

    // Credential type selection: username/password, link code, or registration.
    fun actionLoginChooseTypeUsername() = onAction(LoginAction.SelectUswPasStateAction())

    fun actionLoginChooseTypeLinkCode() = onAction(LoginAction.SelectLinkCodeStateAction)

    fun actionLoginChooseTypeCreateAccount(context: Context) = RegistrationOpenAction(context, this).invoke()

    fun phoneEmailNumberValueWatcher(action: Action) = onAction(action)

    fun phoneEmailButtonClick(context: Context, name: String, password: String) =
        loginProcess(context = context, textName = name, textPassword = password)

    /**
     * The sign-up link of the phone/e-mail screen: registration starts on the same tab.
     */
    fun phoneEmailSignUpClick(context: Context, state: LoginDomainState.CredentialUsPsw) =
        CredentialRegistrationAction(context, state, this).invoke()

    fun phoneEmailAction(action: LoginAction) = onAction(action)

    fun credentialButtonClick(context: Context, name: String, password: String) =
        loginProcess(context = context, textName = name, textPassword = password)

    fun credentialSpamTimeFinished() = onAction(LoginAction.OnSpamBlockFinished)

    fun credentialSignUpClick(context: Context) = DialogRegistrationAction(context, this).invoke()

    fun credentialEmailNumberValueWatcher(action: LoginAction) = onAction(action)

    fun actionLoginToa() = onAction(LoginAction.AcceptToaAction)

    /**
     * Logs in again with the credentials the SecurityCode state holds plus the entered code.
     */
    fun actionLoginSecurityCode(state: LoginDomainState.SecurityCode, code: String, context: Context) =
        SecurityCodeLoginAction(this, state).invoke(code, context)

    fun inAppRegistrationChangeState(action: Action) = onAction(action)

    fun inAppRegistrationButtonClick(action: LoginAction) = onAction(action)

    fun inAppRegistrationClickAction(action: Action) = onAction(action)

    fun inAppRegistrationSpamTimeFinished() = onAction(LoginAction.OnSpamBlockFinished)

    fun inAppRegistrationValueWatcher(action: Action) = onAction(action)

    /**
     * Facebook sign-in hands its access token to the login.
     */
    fun signupFacebookButtonClick(
        context: Context,
        pid: String?,
        userName: String?,
        password: String?,
        linkCode: String?,
        accessToken: String?,
        isGuestMode: Boolean,
    ) = loginProcess(context, pid, userName, password, linkCode, accessToken, isGuestMode)

    fun loginProcess(context: Context, textName: String, textPassword: String) =
        loginProcess(context, userName = textName, password = textPassword, isGuestMode = false)

    /**
     * Checks the fields the current state needs, as StbLoginViewModel does, and sends the login with
     * the check's message; the use case shows the message instead of logging in.
     */
    fun loginProcess(
        context: Context,
        pid: String? = null,
        userName: String? = null,
        password: String? = null,
        linkCode: String? = null,
        accessToken: String? = null,
        isGuestMode: Boolean,
    ) {
        val state = loginPresenter.getLoginState()
        val errorMessage: String? = when {
            state is LoginDomainState.PROVIDER && pid.isNullOrBlank() ->
                context.getString(R.string.login_not_valid_pid_message)
            state is LoginDomainState.PROVIDER && PidBlackList.isPidInBlackList(AppConfigProvider.config.appId, pid!!) ->
                String.format(context.getString(R.string.error_pid_in_black_list), pid)
            state is LoginDomainState.CredentialUsPsw && accessToken == null && userName.isNullOrBlank() ->
                context.getString(R.string.login_not_valid_username_message)
            state is LoginDomainState.CredentialUsPsw && accessToken == null && password.isNullOrBlank() ->
                context.getString(R.string.login_not_valid_password_message)
            state is LoginDomainState.CredentialLink && linkCode.isNullOrBlank() ->
                context.getString(R.string.login_not_valid_linkcode_message)
            else -> null
        }
        onAction(
            LoginAction.OnLoginAction(
                pid = pid,
                userName = userName,
                password = password,
                linkCode = linkCode,
                validationErrorMessage = errorMessage,
                accessToken = accessToken,
                isGuestMode = isGuestMode,
            )
        )
    }

}
