/*
 * Sends LoginAction.AcceptToaAction to the MobileLoginViewModel each time it is invoked, as a
 * no-argument callback.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class AcceptToaAction(private val viewModel: MobileLoginViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.onAction(LoginAction.AcceptToaAction)
    }
}
