/*
 * Picks a registration path when invoked. A true isQRCodeRegistrationEnable takes priority over
 * isSignUpRedirectToWebEnable. If neither flag is set, it sends SelectBeginStateAction to the view
 * model.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class DialogRegistrationAction(private val context: Context, private val model: MobileLoginViewModel): Function0<Unit> {
    override fun invoke() {
        when {
            AppConfigProvider.config.systemProvider.isQRCodeRegistrationEnable -> {
                doInAppRedirectUrl(context)
            }
            AppConfigProvider.config.systemProvider.isSignUpRedirectToWebEnable -> {
                doSignUpWebRedirectUrl(context)
            }
            else -> {
                // No sub state is passed here, unlike CredentialRegistrationAction, because this
                // class holds no login state.
                model.onAction(LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction))
            }
        }
    }
}
