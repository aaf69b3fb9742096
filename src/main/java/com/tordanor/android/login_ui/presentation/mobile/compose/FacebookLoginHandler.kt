/*
 * Turns the view model's login call into a plain function value, so a composable can start login
 * without holding the view model itself.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

class FacebookLoginHandler(private val viewModel: MobileLoginViewModel) :
    (Context, String?, String?, String?, String?, String?, Boolean) -> Unit {
    override fun invoke(
        context: Context,
        pid: String?,
        userName: String?,
        password: String?,
        linkCode: String?,
        accessToken: String?,
        isGuestMode: Boolean,
    ) {
        // The arguments go through unchanged and in the same order, and any of the nullable
        // strings may arrive as null, so what null means is decided by loginProcess.
        viewModel.loginProcess(
            context,
            pid,
            userName,
            password,
            linkCode,
            accessToken,
            isGuestMode,
        )
    }
}
