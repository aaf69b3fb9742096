/*
 * Decides where a registration request goes when invoked. It checks two flags on
 * AppConfigProvider's systemProvider in order, and otherwise starts in-app registration through
 * the view model. In that last case the registration sub state is taken from the login form's
 * current sub state.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class CredentialRegistrationAction(
    private val context: Context,
    private val state: LoginDomainState,
    private val model: MobileLoginViewModel) : Function0<Unit> {
    override fun invoke() {
        // The order of the branches matters. When both flags are true, only the QR-code branch
        // runs, so the web sign-up redirect is skipped.
        when {
            AppConfigProvider.config.systemProvider.isQRCodeRegistrationEnable -> {
                doInAppRedirectUrl(context)
            }
            AppConfigProvider.config.systemProvider.isSignUpRedirectToWebEnable -> {
                doSignUpWebRedirectUrl(context)
            }
            else -> {
                // Registration starts in the same sub state (phone or email) as the login form
                var subState: InAppRegistrationSubState? = null
                // Precondition: on this branch, state must be LoginDomainState.CredentialUsPsw, or
                // the cast throws ClassCastException.
                if ((state as LoginDomainState.CredentialUsPsw).credentialUsPswSubState is CredentialUsPswSubState.Phone) {
                    // Only the phone prefix is carried over. The three other constructor arguments
                    // stay null.
                    subState = InAppRegistrationSubState.Phone(
                        null,
                        (state.credentialUsPswSubState as CredentialUsPswSubState.Phone).phonePrefix,
                        null,
                        null
                    )
                } else if (state.credentialUsPswSubState is CredentialUsPswSubState.Email) {
                    subState = InAppRegistrationSubState.Email
                }
                // If the sub state is neither Phone nor Email, subState stays null and is passed
                // as null.
                model.onAction(LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction, subState))
            }
        }
    }
}
