/*
 * Sends LoginAction.OnSpamBlockFinished to the MobileLoginViewModel each time it is invoked, with
 * no arguments.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class SpamBlockFinishedAction(private val viewModel: MobileLoginViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.onAction(LoginAction.OnSpamBlockFinished)
    }
}
