/*
 * Shows a centred line with the seconds left before a new code may be requested, driven by a
 * countdown the caller runs. Each composition passes the caller a new TimerEvent listener. Every
 * tick writes the remaining milliseconds into remembered state, and that recomposes the text.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.login_ui.R
import java.util.concurrent.TimeUnit

/**
 * The wait before a new code may be asked for, in whole seconds. Like MobileLoginErrorTimerTextComponent
 * it is seeded once from timeRemains and then follows the ticks of the caller's timer.
 */
@Composable
fun MobileLoginCodeTimerTextComponent(
    timeRemains: Long,
    setTimerEventListenerLambda: (AppCountDownTimer.TimerEvent) -> Unit,
    textColor: Color = ComposeStyling.appColors.error,
) {
    // Holds milliseconds, because onTick stores millisUntilFinished and the text converts from
    // milliseconds. remember keeps this across recompositions, so a different timeRemains passed
    // in later is not taken up; only ticks change it.
    val timeLeft = remember { mutableStateOf(timeRemains) }
    // This runs on every composition, including the ones the ticks cause, so the caller gets a new
    // listener object each time. Each one writes into the same remembered state.
    setTimerEventListenerLambda(object : AppCountDownTimer.TimerEvent {
        override fun onTick(millisUntilFinished: Long) {
            timeLeft.value = millisUntilFinished
        }

        // Finishing changes nothing, so the text keeps the value of the last tick.
        override fun onFinished() {}
    })
    // toSeconds truncates: 4999 ms shows 4, and 999 ms shows 0.
    val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(timeLeft.value).toString()
    // The resource is a format string that takes the seconds, as text, as its one argument.
    Text(
        text = String.format(LocalContext.current.getString(R.string.stb_login_verify_account_request_code_timer_message), secondsLeft),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value11dp, vertical = 0.dp),
        color = textColor,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}
