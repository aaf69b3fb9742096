/*
 * Renders the phone-login step where the user types the SMS code, submits it, sees lockout errors
 * and asks for a new code. MobileVerifyPhoneScreen works out a cooldown from spamTimeStart and
 * remainsSeconds. It turns the incoming result and error block into flags held in remembered
 * state, and those flags enable or disable the submit and request buttons. Presses leave the
 * screen only through clickAction as LoginAction values. Two AppCountDownTimer instances, one for
 * the lockout error and one for the request cooldown, feed tick listeners to the timer texts,
 * clear the flags when they finish, and are stopped when they leave composition.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens.MobileLoginCodeTimerTextComponent
import java.util.concurrent.TimeUnit

/**
 * Draws its children directly with no wrapping layout, so the caller's container decides how they
 * stack. result drives the button flags, while block decides which error component is shown.
 */
@Composable
internal fun MobileVerifyPhoneScreen(
    phoneNumber: String,
    clickAction: (Action) -> Unit,
    block: LoginStateErrorBlock?,
    serial: String,
    spamTimeFinishedEvent: () -> Unit,
    code: String?, result: InternalErrorResult?,
    id: String?,
    phoneHint: String,
    spamTimeStart: Long,
    remainsSeconds: Long?,
    state: LoginDomainState
) {
    val codeFromSMS = remember { mutableStateOf(TextFieldValue("")) }
    val codeFieldValidateError = remember { mutableStateOf(false) }
    // always_disable_btn is set only by the no-more-attempts results and cleared only by the
    // lockout timer logic below. spam_disable_btn is also reset from result on every composition.
    val always_disable_btn = remember { mutableStateOf(false) }
    val spam_disable_btn = remember { mutableStateOf(false) }
    val codeFocus = FocusRequester()
    val always_disable_request = remember { mutableStateOf(false) }
    // The sum is compared with System.currentTimeMillis(), so remainsSeconds is used in
    // milliseconds here. Example: start 1_000_000, remainsSeconds 60_000, now 1_030_000 gives
    // remain 30_000, a 30 s wait; a past deadline gives zero or less.
    var remain = spamTimeStart + (remainsSeconds ?: 0L) - System.currentTimeMillis()
    // This is a plain local that restarts as false on every composition. The request button's
    // onClick lambda is rebuilt each time, so it always sees the value from the current result.
    var sessionExpired = false
    // The initial value comes from remain only on the first composition. After that, only the
    // timer branches below change it.
    val requestBtnEnabled = remember { mutableStateOf(remain <= 0) }
    // Recomputed on every composition. Submit needs a non-empty code, no field error and neither
    // lock set.
    val isValidFields = !codeFieldValidateError.value && codeFromSMS.value.text.isNotEmpty() && !always_disable_btn.value && !spam_disable_btn.value

    // Runs on every recomposition and writes state during composition.
    // TOO_MANY_NEW_SMS_CODE_REQUESTS is handled the same as the else branch.
    when (result) {
        InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS -> {
            spam_disable_btn.value = false
        }
        // Blocks submit and marks the session as expired, which makes the request button start a
        // new login instead of asking for another code.
        InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED -> {
            spam_disable_btn.value = true
            sessionExpired = true
        }
        // These three results lock both submit and request. Only the lockout branch under block
        // clears the locks again.
        InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
        InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
        InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED -> {
            always_disable_btn.value = true
            always_disable_request.value = true
        }
        else -> {
            spam_disable_btn.value = false
        }
    }
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value20dp))
    // The hint string is formatted with phoneHint as its argument.
    MobileLoginStyledText(
        text = LocalContext.current.getString(R.string.reset_password_verify_hint, phoneHint),
        style = ComposeStyling.typography.subtitle1
    )

    // code field
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value22dp))
    // The keyboard Send action checks only that the text is non-empty before sending the same
    // action as the submit button. An edit longer than maxChar32 is dropped, keeping the previous
    // value. The clear icon empties the field and resets its error flag.
    MobileLoginTextInputComponent(
        focusRequester = codeFocus,
        textValue = codeFromSMS.value,
        textLabelId = R.string.code,
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Send,
        keyboardActions = KeyboardActions(onSend = {
            if (codeFromSMS.value.text.isNotEmpty()) {
                // send the entered code
                clickAction(
                    LoginAction.LoginViaPhoneNumberAction(phoneNumber, codeFromSMS.value.text, id, state)
                )
            }
        }),
        isError = codeFieldValidateError.value,
        errorMessage = R.string.login_create_account_email_invalid,
        onTextChanged = { value ->
            if (maxChar32 >= value.text.length) codeFromSMS.value = value
        },
        iconClick = {
            codeFieldValidateError.value = false
            codeFromSMS.value = TextFieldValue("")
        },
        layoutID = "email"
    )

    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value5dp))
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
    // Enabled only while isValidFields holds. It sends the phone number, the typed code, id and
    // the current state.
    MobileLoginSolidButtonStyledComponent(
        layoutID = "",
        isEnabled = isValidFields,
        textId = R.string.submit_btn,
        onClick = {
            clickAction(
                LoginAction.LoginViaPhoneNumberAction(phoneNumber, codeFromSMS.value.text, id, state)
            )
        }
    )

    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value10dp))
    MobileLoginStyledText(
        textId = R.string.mob_login_verify_sms_note,
    )

    // ERROR
    if (block != null) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
        // The one-IP limit is not matched here, so it falls to the generic error component.
        when (block.internalError) {
            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
            InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED -> {
                spam_disable_btn.value = true
                requestBtnEnabled.value = false
                // The else arm cannot be reached inside this case, and it reuses the
                // verification-attempts message.
                val errorString = when (block.internalError) {
                    InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED -> LocalContext.current.getString(
                        R.string.error_WG0099
                    )
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> LocalContext.current.getString(
                        R.string.error_WG0097
                    )
                    else -> LocalContext.current.getString(R.string.error_WG0099)
                }
                // This timer is remembered only while this branch is composed. Leaving the branch
                // disposes it and stops the countdown.
                val countDownTimer = remember { mutableStateOf(AppCountDownTimer()) }
                DisposableEffect(countDownTimer) { onDispose { countDownTimer.value.stopTimer() } }
                MobileLoginErrorTimerTextComponent(
                    errorState = block,
                    errorString = errorString,
                    timeRemains = remain,
                    serial = serial,
                    setTimerEventListenerLambda = { timer -> countDownTimer.value.setEventListener(timer) }
                )
                // With time left, the finish callback clears every lock and re-enables requesting.
                // setupTimer and startTimer are called again on each recomposition of this branch.
                if (remain > 0) {
                    countDownTimer.value.setupTimer(remain, REFRESH_INTERVAL) {
                        remain = 0
                        codeFieldValidateError.value = false
                        requestBtnEnabled.value = true
                        always_disable_request.value = false
                        always_disable_btn.value = false
                        spam_disable_btn.value = false
                    }
                    countDownTimer.value.startTimer()
                } else {
                    // Once the wait has passed, the locks are lifted at once, even though the
                    // error text stays visible while block is non-null.
                    remain = 0
                    codeFieldValidateError.value = false
                    countDownTimer.value.stopTimer()
                    requestBtnEnabled.value = true
                    always_disable_request.value = false
                    always_disable_btn.value =  false
                    spam_disable_btn.value =  false
                }
            }
            else -> MobileLoginErrorComponent(
                errorState = block,
                serial = serial,
                spamTimeFinishedEvent = spamTimeFinishedEvent,
                errorMessage = block.errorMessage,
                loginErrorType = result,
                code = code
            )
        }
    } else Spacer(modifier = Modifier.size(ComposeStyling.dimens.value38dp))

    // REQUEST CODE BUTTON
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value20dp))
    // Both conditions must hold. requestBtnEnabled tracks the cooldown, and always_disable_request
    // tracks the attempt lockout.
    MobileLoginOutlinedButtonSubHeaderStyledComponent(
        textId = R.string.stb_login_verify_account_request_new_code,
        outlinedColor = ComposeStyling.appColors.primary,
        backgroundColor = ComposeStyling.appColors.background,
        isEnabled = requestBtnEnabled.value && !always_disable_request.value,
        onClick = {
        if (sessionExpired) {
            // An expired session needs a fresh login start, so id is not sent.
            clickAction(LoginAction.InitLoginViaPhoneNumberAction(phoneNumber, state))
        } else {
            // Asks for another SMS in the existing session identified by id.
            clickAction(LoginAction.RequestNewCodeForLoginViaPhoneNumber(phoneNumber, id, state))
        }
    })

    // A separate timer from the lockout one, used only for the request cooldown.
    val countDownTimer = remember { mutableStateOf(AppCountDownTimer()) }
    DisposableEffect(countDownTimer) { onDispose { countDownTimer.value.stopTimer() } }
    // Skipped while the request is locked, so a lockout shows only its own error timer. When the
    // cooldown finishes, requestBtnEnabled becomes true again.
    if (remain > 0 && !always_disable_request.value) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        requestBtnEnabled.value = false
        MobileLoginCodeTimerTextComponent(
            timeRemains = remain,
            setTimerEventListenerLambda = { timer -> countDownTimer.value.setEventListener(timer) }
        )
        countDownTimer.value.setupTimer(remain, REFRESH_INTERVAL) {
            remain = 0
            requestBtnEnabled.value = true
        }
        countDownTimer.value.startTimer()
    } else if (remain <= 0) {
        countDownTimer.value.stopTimer()
        // Enabling here is not enough on its own. The button also needs always_disable_request to
        // be false. A spam lock's wait is left to its own timer.
        requestBtnEnabled.value = true
    }
}

/**
 * Shows the error code, a countdown message and the device's serial and MAC lines. The countdown
 * updates through a listener that the caller attaches to its own timer.
 */
@Composable
fun MobileLoginErrorTimerTextComponent(
    errorState: LoginStateErrorBlock?,
    timeRemains: Long,
    serial: String,
    errorString: String = LocalContext.current.getString(R.string.stb_login_verify_account_request_code_timer_message),
    setTimerEventListenerLambda: (_: AppCountDownTimer.TimerEvent) -> Unit,
    textColor: Color = ComposeStyling.appColors.error
) {
    // Holds the first timeRemains only. Later values passed in are ignored, and the number changes
    // only through onTick.
    val timeLeft = remember { mutableStateOf(timeRemains) }
    // Milliseconds are truncated to whole seconds, so 29_999 ms shows as "29".
    val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(timeLeft.value).toString()

    // A new listener is created and handed over on every composition. Each tick writes timeLeft,
    // which recomposes the countdown text.
    val timerEvent = object : AppCountDownTimer.TimerEvent {
        override fun onTick(millisUntilFinished: Long) {
            timeLeft.value = millisUntilFinished
        }

        // Finishing is handled by the caller's setupTimer callback, not here.
        override fun onFinished() {}
    }
    setTimerEventListenerLambda(timerEvent)
    val macAddress = AppConfigProvider.config.macAddress
    // Joins the serial label and serial, a newline, then the MAC label and the address from the
    // app config.
    val serialNumberTxt = LocalContext.current.getString(R.string.serial_number_line) + serial + "\n" + LocalContext.current.getString(R.string.mobile_error_your_mac_tv) + macAddress

    // A null errorState shows an empty line.
    Text(
        text = errorState?.errorCode ?: "",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value22dp, vertical = 0.dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
    Spacer(modifier = Modifier.height(ComposeStyling.dimens.value10dp))
    // errorString must contain one string placeholder, which receives the seconds left.
    Text(
        text = String.format(errorString, secondsLeft),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value11dp, vertical = 0.dp),
        color = textColor,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
    Text(
        text = serialNumberTxt,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value22dp, vertical = 0.dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}
