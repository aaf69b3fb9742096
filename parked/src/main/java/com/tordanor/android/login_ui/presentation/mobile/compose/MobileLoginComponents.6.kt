package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.login_ui.R

@Composable
fun MobileLoginErrorComponent(
    errorState: LoginStateErrorBlock?,
    spamTimeFinishedEvent: () -> Unit,
    serial: String,
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    code: String?,
) {
    val macAddress = AppConfigProvider.config.macAddress

    var message = errorState?.errorMessage ?: ""
    // The message falls back in order: the error state's message, then errorMessage, then a
    // default message for the internal error. An explicit loginErrorType wins over the state's
    // one.
    if (message.isNullOrEmpty()) {
        message = if (!errorMessage.isNullOrEmpty()) {
            errorMessage
        } else {
            ErrorMessageUtils.getDefaultErrorMessage(LocalContext.current, loginErrorType ?: errorState?.internalError, null)
        }
    }

    // With an error code, the serial number and the MAC address are appended to the message
    val errorCode = code ?: errorState?.errorCode
    if (!errorCode.isNullOrEmpty()) {
        // The line break is added only after existing text, so an empty message does not start
        // with a blank line.
        message += if (message.isNotEmpty()) "\n" else ""
        message += LocalContext.current.getString(R.string.serial_number_line)
        message += serial
        message += "\n"
        message += LocalContext.current.getString(R.string.mobile_error_your_mac_tv)
        message += macAddress
    }

    if (errorState?.spamBlockTime != null) {
        // The strings are resolved here, in the composable's context, and passed down already
        // formatted.
        val secondString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_seconds)
        val minutesString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_minutes)
        val hoursString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_hours)
        val defaultString = LocalContext.current.getString(R.string.login_spam_block_error_text_default)

        MobileLoginSpamComponent(errorState, spamTimeFinishedEvent, secondString, minutesString, hoursString, defaultString)
    }

    // The title prefers the error state's code over code, the reverse of the order used for
    // errorCode.
    val spamCodeTitle = errorState?.errorCode ?: code
    spamCodeTitle?.let {
        Text(
            text = spamCodeTitle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ComposeStyling.dimens.value22dp),
            color = ComposeStyling.appColors.onError,
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.body1
        )
        // The spacer appears only together with the title, so the message moves up when there is
        // no code.
        Spacer(modifier = Modifier.height(ComposeStyling.dimens.value10dp))
    }

    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value22dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}

@Composable
fun MobileLoginErrorSpamTextComponent(
    finishTime: Long,
    minutesString: String,
    hoursString: String,
    defaultString: String,
    secondString: String,
    setTimerEventListenerLambda: (AppCountDownTimer.TimerEvent) -> Unit
) {
    // The remaining time is computed from the clock only on first composition and may already be
    // zero or negative. A later change of finishTime does not reset it; after that, only onTick
    // updates it.
    val spamTimeLeft = remember { mutableStateOf(finishTime - System.currentTimeMillis()) }
    // The listener is handed over again on every recomposition. Each tick writes the remaining
    // time into the remembered state, which recomposes the text below.
    setTimerEventListenerLambda(
        object : AppCountDownTimer.TimerEvent {
            override fun onTick(value: Long) {
                spamTimeLeft.value = value
            }

            override fun onFinished() {
            }
        }
    )
    val result = formMessage(spamTimeLeft.value, secondString, minutesString, hoursString, defaultString)
    Text(
        text = result,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value11dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}
