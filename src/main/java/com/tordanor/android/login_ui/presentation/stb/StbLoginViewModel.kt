/*
 * The view model for the set-top-box login screen passes every user action straight to
 * LoginPresenter and re-exposes its login domain-state flow and its getters. Its one piece of
 * logic is loginProcess. That method reads the presenter's current login state, checks only the
 * fields that state needs, and chooses one error message or null. It then sends OnLoginAction in
 * every case, so a failed check travels down the same presenter path as a real login attempt,
 * carried in validationErrorMessage.
 */
package com.tordanor.android.login_ui.presentation.stb

import android.content.Context
import com.tordanor.android.base_core.PidBlackList
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_ui.stb.base_controls.StbBaseViewModel
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presenter.LoginPresenter
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow

class StbLoginViewModel @Inject constructor(
    private val loginPresenter: LoginPresenter,
) : StbBaseViewModel() {

    /**
     * Starts the flow by wrapping the presenter itself and a false flag in InitialAction, then
     * routing it through onAction like any other action.
     */
    fun doInitialAction() {
        onAction(LoginAction.InitialAction(loginPresenter, false))
    }

    /**
     * The override keeps no local handling, so all actions, including those from the base class,
     * end up in the presenter.
     */
    override fun onAction(action: Action) {
        loginPresenter.onAction(action)
    }

    fun linkLoginState(): SharedFlow<LoginDomainState> {
        return loginPresenter.linkDomainState()
    }

    /**
     * Checks run in order, and the first failure wins. In PROVIDER state, only pid is checked. In
     * CredentialUsPsw, userName is checked, then password. In CredentialLink, only linkCode is
     * checked. Any other state gives null. Example: CredentialUsPsw with both userName and
     * password blank reports only the username message.
     */
    fun loginProcess(context: Context, pid: String? = null, userName: String? = null, password: String? = null, linkCode: String? = null, accessToken: String? = null, isGuestMode: Boolean) {
        // getLoginState is read fresh at each check, so the result depends on the presenter's
        // state at call time.
        val errorMessage: String? = if (loginPresenter.getLoginState() is LoginDomainState.PROVIDER) {
            if (pid.isNullOrBlank()) {
                context.resources.getString(R.string.login_not_valid_pid_message)
            } else {
                // A non-blank pid is rejected if PidBlackList lists it for the configured appId.
                val inPidBlackList = PidBlackList.isPidInBlackList(AppConfigProvider.config.appId, pid)
                if (inPidBlackList) {
                    // The rejected pid is inserted into the localized message through
                    // String.format.
                    String.format(context.resources.getString(R.string.error_pid_in_black_list), pid)
                } else {
                    null
                }
            }
        } else {
            if (userName.isNullOrBlank() && loginPresenter.getLoginState() is LoginDomainState.CredentialUsPsw) {
                context.resources.getString(R.string.login_not_valid_username_message)
            } else if (password.isNullOrBlank() && loginPresenter.getLoginState() is LoginDomainState.CredentialUsPsw) {
                context.resources.getString(R.string.login_not_valid_password_message)
            } else {
                if (linkCode.isNullOrBlank() && loginPresenter.getLoginState() is LoginDomainState.CredentialLink)
                    context.resources.getString(R.string.login_not_valid_linkcode_message)
                else
                    null
            }
        }

        // This is sent even when errorMessage is non-null; whatever handles the action downstream
        // decides what to do with a validation failure.
        onAction(
            LoginAction.OnLoginAction(pid, userName, password, linkCode, validationErrorMessage = errorMessage, accessToken = accessToken, isGuestMode = isGuestMode)
        )
    }

    fun getAppLogoID(theme: AppTheme) = loginPresenter.getAppLogoID(theme)

    fun getApplicationLogoID() = loginPresenter.getApplicationLogoID()

    fun getApplicationLogoIDForDarkTheme(): Int = loginPresenter.getApplicationLogoIDForDarkTheme()

    fun isNoraGo() = loginPresenter.isNoraGo()

    fun getPID() = loginPresenter.getPID()

    fun getLoginState(): LoginDomainState = loginPresenter.getLoginState()

    fun isShowQRCodeScanToRegister(): Boolean = loginPresenter.isShowQRCodeScanToRegister()

    fun isQrLoginFeatureEnabledInFirebase(): Boolean = loginPresenter.isQrLoginFeatureEnabledInFirebase()
}
