/*
 * Renders the phone-number login form. It shows a phone field that always keeps at least one
 * character, a submit button and an optional sign-up link, plus an error area with countdowns
 * while an error state is present. The keyboard Send action and the button both pass the same
 * login action, built from the field text and the current state, to action. The wait is recomputed
 * on each composition from spamTimeStart and remainsSeconds against the clock. Two remembered
 * flags, isSubmitEnable and spamErrorEnable, gate the button, and the countdown timers' finish
 * callbacks write those flags, which triggers a new composition.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens.MobileLoginCodeTimerTextComponent

import kotlin.reflect.KFunction1

/**
 * loginErrorType sets the lock flag, errorState chooses what the error area shows, and
 * spamTimeStart plus remainsSeconds marks the moment the wait ends.
 */
@Composable
fun MobileLoginByPhoneScreen(
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    errorState: LoginStateErrorBlock?,
    spamTimeFinishedEvent: () -> Unit,
    code: String?,
    serial: String,
    inAppTypeClick: () -> Unit,
    isAppRegEnable: Boolean,
    action: KFunction1<LoginAction, Unit>,
    phonePrefix: String?,
    spamTimeStart: Long,
    remainsSeconds: Long?,
    state: LoginDomainState
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Created anew on each composition; its only use here is being passed to the phone field.
        val phoneFocusRequester = FocusRequester()
        // Remembered once, so a later change of phonePrefix does not reset the text; with no
        // prefix the field starts as "+".
        val phoneNumberValue = remember { mutableStateOf(TextFieldValue(phonePrefix ?: "+")) }

        // Recomputed from the clock on every composition. For example, spamTimeStart 1,000,000,
        // remainsSeconds 60,000 and a clock of 1,030,000 give 30,000 left. A null remainsSeconds
        // ends the wait at spamTimeStart itself. It is a var so the branches and timer callbacks
        // below can zero it, but each new composition computes it afresh.
        var timeRemain = spamTimeStart + (remainsSeconds ?: 0L) - System.currentTimeMillis()

        // Only the first value; the assignment after the when overwrites it on every composition.
        val isSubmitEnable = remember { mutableStateOf(timeRemain <= 0L) }
        // Set true only by the lock branch of the when while a wait remains. It is cleared by the
        // timer finish callbacks and by the no-wait branches below.
        val spamErrorEnable = remember { mutableStateOf(false) }

        // Only the three lock cases write spamErrorEnable; any other error type leaves it at its
        // last value.
        when (loginErrorType) {
            InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS -> isSubmitEnable.value = false
            InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED -> isSubmitEnable.value = true
            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
            InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED -> {
                // The lock holds while the wait runs, so no pass turns it on and off again once the
                // wait is over.
                spamErrorEnable.value = timeRemain > 0L
                isSubmitEnable.value = timeRemain <= 0L
            }
            else -> isSubmitEnable.value = true
        }
        // This replaces whatever the branch above set, on every composition, so submit follows the
        // timer alone. The only lasting effect of the when is setting spamErrorEnable.
        isSubmitEnable.value = timeRemain <= 0L

        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))

        MobileLoginTextInputComponent(
            isError = errorState?.internalError == InternalErrorResult.PHONE_NUMBER_NOT_VALID,
            keyboardType = KeyboardType.Phone,
            textValue = phoneNumberValue.value,
            textLabelId = R.string.stb_login_hint_phone,
            layoutID = "phone",
            onTextChanged = remember(phoneNumberValue) {
                {
                    // An edit that would empty the field is dropped, so typing can never delete
                    // the last character.
                    if (it.text.length >= 1) {
                        phoneNumberValue.value = it
                    }
                }
            },
            iconClick = remember(phoneNumberValue) {
                {
                    // The clear icon resets the text to "+" and puts the cursor after it, at
                    // offset 1.
                    phoneNumberValue.value = TextFieldValue("+", TextRange(1))
                }
            },
            imeAction = ImeAction.Send,
            focusRequester = phoneFocusRequester,
            keyboardActions = KeyboardActions(
                onSend = {
                    action(
                        LoginAction.InitLoginViaPhoneNumberAction(
                            phoneNumber = phoneNumberValue.value.text,
                            state = state
                        )
                    )
                }
            ),
        )

        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))

        // The button is enabled only with no wait left, no lock active and text longer than four
        // characters. For example, "+1234" (five characters) passes and "+123" does not.
        MobileLoginSolidButtonStyledComponent(
            textId = R.string.submit_btn,
            onClick = {
                action(
                    LoginAction.InitLoginViaPhoneNumberAction(
                        phoneNumber = phoneNumberValue.value.text,
                        state = state
                    )
                )
            },
            isEnabled = isSubmitEnable.value && !spamErrorEnable.value && phoneNumberValue.value.text.length > 4
        )

        // The sign-up link appears only when app registration is enabled; a click calls
        // inAppTypeClick.
        if (isAppRegEnable) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))

            TextRowHeaderWithClickable(
                headerTextId = R.string.mob_login_select_credential_create_account_hint_short,
                clickableTextId = R.string.stb_login_sign_up,
                click = inAppTypeClick,
                arrangement = Arrangement.Center,
            )
        }

        // Everything below, both countdowns included, is composed only while errorState is
        // non-null.
        errorState?.let {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))

            // Only these two lock types get the timed error text; the per-IP lock and all other
            // errors go to the plain error component.
            if (errorState.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED ||
                errorState.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED
            ) {

                // The per-phone lock uses one resource string, and the SMS-verification lock uses
                // the other.
                val msgTime = when (errorState.internalError) {
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED ->
                        LocalContext.current.getString(R.string.error_WG0097)
                    else -> LocalContext.current.getString(R.string.error_WG0099)
                }

                // Remembered, so the same timer outlives recompositions. The DisposableEffect key
                // never changes, so the timer is stopped only when this branch leaves the
                // composition.
                val spamEventTimer = remember { mutableStateOf(AppCountDownTimer()) }
                DisposableEffect(spamEventTimer) { onDispose { spamEventTimer.value.stopTimer() } }
                // Remembered per timer; each call installs the listener it receives on the spam
                // timer. The lambda is handed to the error text component.
                val spamListener: (AppCountDownTimer.TimerEvent) -> Unit = remember(spamEventTimer) {
                    {
                        spamEventTimer.value.setEventListener(it)
                    }
                }
                MobileLoginErrorTimerTextComponent(
                    errorState = errorState,
                    timeRemains = timeRemain,
                    serial = serial,
                    errorString = msgTime,
                    setTimerEventListenerLambda = spamListener
                )

                // While a wait remains, the timer is set up with the remaining time and started on
                // each composition that reaches this point. When it finishes, it clears the lock
                // and re-enables submit, and those state writes bring a new composition.
                if (timeRemain > 0L) {
                    spamEventTimer.value.setupTimer(
                        timerLeft = timeRemain,
                        timerInterval = REFRESH_INTERVAL,
                        onTimerFinish = {
                            timeRemain = 0L
                            spamErrorEnable.value = false
                            isSubmitEnable.value = true
                        }
                    )
                    spamEventTimer.value.startTimer()
                } else {
                    // The wait is over, so the timer is stopped and both flags are put back to the
                    // unlocked state.
                    timeRemain = 0L
                    spamEventTimer.value.stopTimer()
                    spamErrorEnable.value = false
                    isSubmitEnable.value = true
                }
            } else {
                MobileLoginErrorComponent(
                    errorState = errorState,
                    spamTimeFinishedEvent = spamTimeFinishedEvent,
                    serial = serial,
                    errorMessage = errorState.errorMessage,
                    loginErrorType = loginErrorType,
                    code = code
                )
            }
            // The resend timer is created for every error state and is kept and stopped on
            // disposal in the same way as the spam timer.
            val repeatTimer = remember { mutableStateOf(AppCountDownTimer()) }
            DisposableEffect(repeatTimer) { onDispose { repeatTimer.value.stopTimer() } }
            val repeatCodeListener: (AppCountDownTimer.TimerEvent) -> Unit = remember(repeatTimer) {
                {
                    repeatTimer.value.setEventListener(it)
                }
            }
            // The resend countdown appears only when a wait remains and no lock is active, and its
            // text is drawn in the error colour.
            if (timeRemain > 0L && !spamErrorEnable.value) {
                Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
                // This matches the value already set after the when, since a wait remains here.
                isSubmitEnable.value = false
                MobileLoginCodeTimerTextComponent(
                    timeRemains = timeRemain,
                    setTimerEventListenerLambda = repeatCodeListener,
                    textColor = ComposeStyling.appColors.error
                )
                // The setup mirrors the spam timer: its finish callback clears the lock flag and
                // enables submit, and the state write recomposes the screen with a fresh remaining
                // time.
                repeatTimer.value.setupTimer(
                    timerLeft = timeRemain,
                    timerInterval = REFRESH_INTERVAL,
                    onTimerFinish = {
                        timeRemain = 0L
                        spamErrorEnable.value = false
                        isSubmitEnable.value = true
                    }
                )
                repeatTimer.value.startTimer()
            } else if (timeRemain <= 0L) {
                // Nothing to wait for: any running resend timer is stopped and submit is restored.
                // A spam lock's wait is left to its own timer.
                repeatTimer.value.stopTimer()
                timeRemain = 0L
                spamErrorEnable.value = false
                isSubmitEnable.value = true
            }
        }
    }
}
