/*
 * Adapts MobileLoginViewModel.loginProcess to a three-argument function type. The context, name
 * and password go through as named arguments.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context

import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class LoginProcessAction(private val viewModel: MobileLoginViewModel) : Function3<Context, String, String, Unit> {
    /**
     * The argument order is context, name, then password, and callers must match it.
     */
    override fun invoke(context: Context, textName: String, textPassword: String) {
        viewModel.loginProcess(
            context = context,
            textName = textName,
            textPassword = textPassword,
        )
    }
}
