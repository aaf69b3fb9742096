package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer

@Composable
fun MobileLoginSpamComponent(errorState: LoginStateErrorBlock, spamTimeFinishedEvent: () -> Unit, secondString: String, minutesString: String, hoursString: String, defaultString: String) {
    val nowSecond = System.currentTimeMillis()
    // A missing block time or start time counts as 0, so with no block data the end time is in the
    // past and the finish event fires at once.
    val blockedBy = errorState.spamBlockTime ?: 0L
    val startedAt = errorState.spamBlockTimeStart ?: 0L
    // spamBlockTime is in seconds, the start time in millis
    val endTime = (startedAt + blockedBy * 1000)
    // Example: start 1_000_000 ms, block 60 s gives end 1_060_000; at now 1_030_000, 30_000 ms
    // remain.
    val timeInMillis = endTime - nowSecond
    // Remembered so every recomposition sets up, starts and stops the same timer instance.
    val countDownTimer = remember { mutableStateOf(AppCountDownTimer()) }

    val resTimerListener: (AppCountDownTimer.TimerEvent) -> Unit = remember(countDownTimer) { { spamTimer(countDownTimer).setEventListener(it) } }

    if (timeInMillis > 0) {
        MobileLoginErrorSpamTextComponent(endTime, minutesString, hoursString, defaultString, secondString, resTimerListener)
        spamTimer(countDownTimer).setupTimer(timeInMillis, 500, spamTimeFinishedEvent)
        spamTimer(countDownTimer).startTimer()
        Spacer(modifier = Modifier.height(ComposeStyling.dimens.value10dp))
    } else {
        // Zero or negative remaining time lands here, and this runs on every recomposition while
        // in that state.
        spamTimer(countDownTimer).stopTimer()
        spamTimeFinishedEvent()
    }
}

private fun spamTimer(timerState: MutableState<AppCountDownTimer>) = timerState.value

@Composable
fun TextRowHeaderWithClickable(headerTextId: Int?, clickableTextId: Int, click: () -> Unit, arrangement: Arrangement.Horizontal = Arrangement.Start, horizontalPadding: Dp = ComposeStyling.dimens.value11dp) {
    Row(
        Modifier
            .padding(horizontal = horizontalPadding, vertical = 0.dp)
            .fillMaxWidth(),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.Top
    ) {
        // With no header id, only the spacer and the clickable text are drawn.
        headerTextId?.let {
            Text(
                text = stringResource(id = headerTextId),
                color = ComposeStyling.appColors.onSecondary,
                textAlign = TextAlign.Start,
                style = ComposeStyling.typography.body1,
            )
        }
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value3dp))
        Text(
            text = stringResource(id = clickableTextId),
            modifier = Modifier.clickable { click() },
            textAlign = TextAlign.Start,
            color = ComposeStyling.appColors.primary,
            textDecoration = TextDecoration.combine(
                listOf(
                    TextDecoration.Underline,
                )
            ),
            style = ComposeStyling.typography.body1,
        )
    }
}
