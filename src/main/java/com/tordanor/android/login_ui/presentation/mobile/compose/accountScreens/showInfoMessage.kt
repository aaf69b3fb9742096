package com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.login.ForgotPassword
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.login_ui.R

/**
 * Shows the notice once per message as a toast; calling it again with the same message, as
 * recompositions do, shows nothing new. The notice of a sent reset code leads on to the code's step
 * and the one of a created subscriber to its verification, through clickAction.
 */
@Composable
fun showInfoMessage(infoMessage: InfoMessage<InfoMessageType>, clickAction: (Action) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(infoMessage) {
        val textId = when (infoMessage.type) {
            InfoMessageType.SUBSCRIBER_CREATED -> R.string.login_info_subscriber_created
            InfoMessageType.SUBSCRIBER_VERIFIED -> R.string.login_info_subscriber_verified
            InfoMessageType.RESET_PASSWORD_BEGIN -> R.string.login_info_reset_password_begin
            InfoMessageType.PASSWORD_UPDATED -> R.string.login_info_password_updated
        }
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show()
        when (infoMessage.type) {
            InfoMessageType.RESET_PASSWORD_BEGIN -> clickAction(LoginAction.ForgotPasswordAction(ForgotPassword.SelectVerifyStateAction))
            InfoMessageType.SUBSCRIBER_CREATED -> clickAction(LoginAction.InAppRegistrationAction(InAppRegistration.SelectVerifyStateAction))
            else -> {}
        }
    }
}
