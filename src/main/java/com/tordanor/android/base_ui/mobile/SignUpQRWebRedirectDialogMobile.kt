/*
 * Builds a platform AlertDialog that points the user to sign-up on the web. Its positive button
 * opens BrowserActivity at the redirect URL read from AppConfigProvider's config at click time,
 * and its negative button dismisses it. The caller chooses whether it can be cancelled and shows
 * it through showDialog.
 */
package com.tordanor.android.base_ui.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_ui.BrowserActivity
import com.tordanor.android.base_ui.R

/**
 * Tells the user that signing up happens on the website and offers to open it in BrowserActivity.
 */
class SignUpQRWebRedirectDialogMobile(context: Context, cancelable: Boolean) : AlertDialog(context) {

    init {
        // When cancelable is false, back presses and touches outside do not close the dialog, so
        // only the two buttons do.
        setCancelable(cancelable)
        setTitle(context.getString(R.string.login_sign_up_web_redirect_title))
        setMessage(context.getString(R.string.login_sign_up_web_redirect_message))
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.login_sign_up_web_redirect_open)) { _, _ ->
            BrowserActivity.startWebViewActivity(context, AppConfigProvider.config.systemProvider.inAppWebRedirectUrl())
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.login_sign_up_web_redirect_close)) { dialog, _ ->
            dialog.dismiss()
        }
    }

    companion object {
        fun showDialog(dialog: SignUpQRWebRedirectDialogMobile) {
            dialog.show()
        }
    }
}
