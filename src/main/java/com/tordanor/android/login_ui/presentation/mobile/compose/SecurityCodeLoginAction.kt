/*
 * Builds a login action from a submitted security code. Every other field is copied from the
 * captured SecurityCode state.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context

import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class SecurityCodeLoginAction(
    private val viewModel: MobileLoginViewModel,
    private val state: LoginDomainState
) : Function2<String, Context, Unit> {
    /**
     * Precondition: state must be LoginDomainState.SecurityCode, or the cast throws
     * ClassCastException. The state is captured at construction, so a later state change is not
     * seen. validationErrorMessage is always null, and isGuestMode is always false.
     */
    override fun invoke(code: String, context: Context) {
        viewModel.onAction(
            LoginAction.OnLoginAction(
                pid = (state as LoginDomainState.SecurityCode).pid,
                userName = state.userName,
                password = state.psw,
                linkCode = state.linkCode,
                securityCode = code,
                validationErrorMessage = null,
                accessToken = state.accessToken,
                isGuestMode = false,
            )
        )
    }
}
