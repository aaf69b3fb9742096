/*
 * A click callback that sends a new SelectUswPasStateAction to the view model each time it runs.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

class SelectUswPasStateClick(private val loginViewModel: MobileLoginViewModel) : () -> Unit {
    override fun invoke() {
        // A fresh action object is built on every click.
        loginViewModel.onAction(LoginAction.SelectUswPasStateAction())
    }
}
