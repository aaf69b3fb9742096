package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

/**
 * Arguments are positional, so swapping two String? values still compiles; they reach loginProcess
 * unchecked, in this same order.
 */
class FacebookLoginHandler(private val viewModel: MobileLoginViewModel) :
    (Context, String?, String?, String?, String?, String?, Boolean) -> Unit {
    override fun invoke(
        context: Context,
        appId: String?,
        fields: String?,
        tokenType: String?,
        accessToken: String?,
        clientToken: String?,
        debug: Boolean,
    ) {
        viewModel.loginProcess(
            context,
            appId,
            fields,
            tokenType,
            accessToken,
            clientToken,
            debug,
        )
    }
}
