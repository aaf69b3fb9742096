/*
 * Password reset and in-app registration screens that turn user input into LoginAction values sent
 * through an Action callback. They change no state themselves; what they show follows the state
 * the caller passes back. They share four private helpers: TextEntry for one field with submit,
 * CodeEntry for a code, CodeWait for the wait before a new code, and AccountError for the error
 * block. CodeWait adds its wait to a millisecond timestamp, so each wait value handed to it is
 * read as milliseconds.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.login.ForgotPassword
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginErrorComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginOutlinedButtonSubHeaderStyledComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginSolidButtonStyledComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginStyledText
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginTextInputComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginTextInputWithSubmitComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.REFRESH_INTERVAL
import com.tordanor.android.login_ui.presentation.mobile.compose.maxChar32
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * A password reset step: Begin takes the e-mail or user name, Verify the e-mailed code (and asks for a
 * new one after the wait), ChangePassword the new password; then the error and the notice. The end of
 * a spam block is sent as OnSpamBlockFinished.
 */
@Composable
fun ForgotPasswordScreen(
    clickAction: (Action) -> Unit,
    errorState: LoginStateErrorBlock?,
    serial: String,
    code: String?,
    loginErrorType: InternalErrorResult?,
    passwordState: ForgotPasswordState,
    infoMessage: InfoMessage<InfoMessageType>?,
) {
    // Called during composition, so it runs again on every recomposition while infoMessage stays
    // non-null.
    if (infoMessage != null) showInfoMessage(infoMessage, clickAction)
    // Wraps each reset step in ForgotPasswordAction, so the branches below only build the inner
    // step.
    val step = { it: ForgotPassword -> clickAction(LoginAction.ForgotPasswordAction(it)) }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        when (passwordState) {
            is ForgotPasswordState.Begin -> TextEntry(R.string.login_reset_password_email_hint, passwordState.email ?: "", KeyboardType.Email) {
                step(ForgotPassword.InitiateResetPasswordAction(it.trim()))
            }
            is ForgotPasswordState.Verify -> {
                // Destructuring is positional: the names take Verify's component1 to component4 in
                // order. They stay right only while Verify's properties keep the order e-mail,
                // registerData, remaining wait, start.
                val (email, registerData, remains, start) = passwordState
                CodeEntry(LocalContext.current.getString(R.string.reset_password_verify_hint, email ?: "")) {
                    // The code is sent untrimmed, together with the state's other values so the
                    // next state can keep them.
                    step(ForgotPassword.ConfirmVerifyCodeAction(registerData, it, email, remains, start))
                }
                // A request asks for a new code for the same registerData, with a null e-mail sent
                // as empty.
                CodeWait(start, remains) { step(ForgotPassword.RetrieveVerifyCodeAction(registerData, email ?: "")) }
            }
            is ForgotPasswordState.ChangePassword -> TextEntry(R.string.login_reset_password_new_password_hint, "", KeyboardType.Password) {
                // The new password is sent untrimmed, unlike the e-mail, and a null code is sent
                // as empty. The e-mail, remaining wait and start are carried through unchanged.
                step(ForgotPassword.ResetPasswordAction(passwordState.registerData, it, passwordState.code ?: "", passwordState.email,
                    passwordState.remainsSeconds, passwordState.spamTimeStart))
            }
        }
        // Whatever the reset state, the end of a spam block is turned into OnSpamBlockFinished
        // here.
        AccountError(errorState, serial, code, loginErrorType) { clickAction(LoginAction.OnSpamBlockFinished) }
    }
}

/**
 * In-app registration before a way is chosen: the subscriber's e-mail if one is known, the choice
 * of signing up by phone or by e-mail, the error and the notice; once the subscriber is created,
 * its verification.
 */
@Composable
fun MobileLoginCreateAccountScreen(
    inAppState: InAppState,
    valueWatcher: (Action) -> Unit,
    errorState: LoginStateErrorBlock?,
    serial: String,
    code: String?,
    loginErrorType: InternalErrorResult?,
    subscriber: Subscriber?,
    infoMessage: InfoMessage<InfoMessageType>?,
) {
    if (infoMessage != null) showInfoMessage(infoMessage, valueWatcher)
    // In the Verify state the verification screen replaces the whole choice column. A new start
    // time is passed on every composition, but VerifyAccountScreen keeps the first one per
    // registerData. A null codeTimeRetrieve gives 60 * 1000 = 60000, a 60-second wait.
    if (inAppState is InAppState.Verify) {
        return VerifyAccountScreen(
            valueWatcher, errorState, serial, { valueWatcher(LoginAction.OnSpamBlockFinished) }, code, loginErrorType, true,
            inAppState.registerData, subscriber?.email ?: "", System.currentTimeMillis(), inAppState.codeTimeRetrieve ?: 60 * 1000L,
        )
    }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        // The e-mail line appears only when a subscriber with an e-mail is known; the spacer after
        // it is always added.
        subscriber?.email?.let { MobileLoginStyledText(text = it, textColor = ComposeStyling.appColors.onPrimary) }
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        // Phone sign-up starts with all four Phone fields null, so it opens empty.
        MobileLoginSolidButtonStyledComponent(
            onClick = {
                valueWatcher(
                    LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction, InAppRegistrationSubState.Phone(null, null, null, null))
                )
            },
            textId = R.string.login_create_account_by_phone,
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        MobileLoginOutlinedButtonSubHeaderStyledComponent(
            onClick = { valueWatcher(LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction, InAppRegistrationSubState.Email)) },
            textId = R.string.login_create_account_by_email,
            outlinedColor = ComposeStyling.appColors.primary,
            backgroundColor = ComposeStyling.appColors.background,
        )
        AccountError(errorState, serial, code, loginErrorType) { valueWatcher(LoginAction.OnSpamBlockFinished) }
    }
}

/**
 * The e-mail tab of sign-up: the e-mail of the subscriber to create (the one given before, if any),
 * and the error.
 */
@Composable
fun MobileLoginCreateSubscriberScreen(
    clickAction: (Action) -> Unit,
    subscriber: Subscriber?,
    loginErrorType: InternalErrorResult?,
    errorState: LoginStateErrorBlock?,
    serial: String,
    code: String?,
    spamTimeFinishedEvent: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        // The field starts with the subscriber's e-mail, if any, and the trimmed input is the only
        // value the new Subscriber is built from here.
        TextEntry(R.string.login_create_account_email_hint, subscriber?.email ?: "", KeyboardType.Email) {
            clickAction(LoginAction.InAppRegistrationAction(InAppRegistration.CreateSubscriberAction(Subscriber(email = it.trim()))))
        }
        // Unlike the two screens above, the end of a spam block goes straight to the caller's
        // spamTimeFinishedEvent.
        AccountError(errorState, serial, code, loginErrorType, spamTimeFinishedEvent)
    }
}

/**
 * Account verification: where the code went, the code, the wait before a new one when showTimer is
 * set, "Request a new code" after it, and the error. The wait counts from the spamTimeStart of the
 * first composition for the registration.
 */
@Composable
fun VerifyAccountScreen(
    clickAction: (Action) -> Unit,
    errorState: LoginStateErrorBlock?,
    serial: String,
    spamTimeFinishedEvent: () -> Unit,
    code: String?,
    loginErrorType: InternalErrorResult?,
    showTimer: Boolean,
    registerData: RegisterData?,
    email: String,
    spamTimeStart: Long,
    remainsSeconds: Long,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        // With no registerData the id is empty, and both the code submit and the new code request
        // send it.
        val id = registerData?.id ?: ""
        CodeEntry(LocalContext.current.getString(R.string.login_verify_account_email_sent, email)) {
            clickAction(LoginAction.InAppRegistrationAction(InAppRegistration.SendVerifyCodeAction(id, it)))
        }
        // A caller passing the current time on every composition does not restart the wait. A
        // first start of 1000 with a 60000 wait still ends at 61000 after a recomposition at 5000.
        CodeWait(remember(registerData) { spamTimeStart }, remainsSeconds, showTimer) {
            clickAction(LoginAction.InAppRegistrationAction(InAppRegistration.RetrieveVerifyCodeAction(id)))
        }
        AccountError(errorState, serial, code, loginErrorType, spamTimeFinishedEvent)
    }
}

/**
 * One field (an e-mail, a user name or a password) and its submit button, enabled once the field
 * has text.
 */
@Composable
private fun TextEntry(@StringRes labelId: Int, initialValue: String, keyboardType: KeyboardType, submit: (String) -> Unit) {
    // Remembered without a key, so initialValue is read only on first composition. Each call site
    // keeps its own text, so the Begin and ChangePassword fields do not share it.
    val value = remember { mutableStateOf(TextFieldValue(initialValue)) }
    // Send submits only non-blank text, the same rule as the button's isEnabled. A Password
    // keyboard type also sets isPasswordType.
    MobileLoginTextInputComponent(
        keyboardType = keyboardType,
        textValue = value.value,
        onTextChanged = { value.value = it },
        textLabelId = labelId,
        iconClick = { value.value = TextFieldValue("") },
        layoutID = "entry",
        imeAction = ImeAction.Send,
        keyboardActions = KeyboardActions(onSend = { if (value.value.text.isNotBlank()) submit(value.value.text) }),
        isPasswordType = keyboardType == KeyboardType.Password,
    )
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))
    MobileLoginSolidButtonStyledComponent(
        onClick = { submit(value.value.text) },
        textId = R.string.submit_btn,
        isEnabled = value.value.text.isNotBlank(),
    )
}

/**
 * Where the code went, the code's field and its button.
 */
@Composable
private fun CodeEntry(description: String, submit: (String) -> Unit) {
    val value = remember { mutableStateOf(TextFieldValue("")) }
    MobileLoginStyledText(text = description)
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
    // The component's click also gives a Context, which is dropped. Send submits the current text
    // without a blank check.
    MobileLoginTextInputWithSubmitComponent(
        click = { text, _ -> submit(text) },
        labelTextId = R.string.code,
        textValue = value.value,
        onTextChanged = { value.value = it },
        maxChar = maxChar32,
        imeAction = ImeAction.Send,
        keyboardActions = KeyboardActions(onSend = { submit(value.value.text) }),
    )
}

/**
 * The countdown to when a new code may be asked for (shown when showTimer is set), then "Request a
 * new code", enabled once the wait is over; a request starts the wait again. The countdown runs in
 * the composition's coroutine, so it ends with the screen.
 */
@Composable
private fun CodeWait(spamTimeStart: Long, remains: Long?, showTimer: Boolean = true, request: () -> Unit) {
    // Keyed on spamTimeStart, so a new start resets the end; start 10000 with remains 30000 gives
    // an end of 40000. A null remains counts as 0, so the end equals the start and, for a start in
    // the past, the button is enabled at once.
    val waitEnd = remember(spamTimeStart) { mutableStateOf(spamTimeStart + (remains ?: 0L)) }
    // Recomputed whenever the end moves: at 15000 with an end of 40000 it starts at 25000.
    val timeRemains = remember(waitEnd.value) { mutableStateOf(waitEnd.value - System.currentTimeMillis()) }
    // Restarts when a request moves the end. It stops once the remaining time is 0 or less, which
    // can leave the value negative.
    LaunchedEffect(waitEnd.value) {
        while (timeRemains.value > 0L) {
            delay(REFRESH_INTERVAL)
            timeRemains.value = waitEnd.value - System.currentTimeMillis()
        }
    }
    if (showTimer && timeRemains.value > 0L) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        // toSeconds truncates, so 25900 ms shows as 25.
        MobileLoginStyledText(
            text = stringResource(R.string.stb_login_verify_account_request_code_timer_message, TimeUnit.MILLISECONDS.toSeconds(timeRemains.value).toString()),
            textColor = ComposeStyling.appColors.error,
        )
    }
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
    // A tap first sets the end to now plus remains, which re-keys the remaining time and restarts
    // the countdown, and only then calls request. With a null remains the new wait is 0 and the
    // button stays enabled.
    MobileLoginOutlinedButtonSubHeaderStyledComponent(
        onClick = {
            waitEnd.value = System.currentTimeMillis() + (remains ?: 0L)
            request()
        },
        textId = R.string.stb_login_verify_account_request_new_code,
        outlinedColor = ComposeStyling.appColors.primary,
        backgroundColor = ComposeStyling.appColors.background,
        isEnabled = timeRemains.value <= 0L,
    )
}

/**
 * Shows nothing when errorState is null. Otherwise it adds a spacer and the error component,
 * taking the message from errorState itself, and passes spamTimeFinishedEvent on for the end of a
 * spam block.
 */
@Composable
private fun AccountError(
    errorState: LoginStateErrorBlock?,
    serial: String,
    code: String?,
    loginErrorType: InternalErrorResult?,
    spamTimeFinishedEvent: () -> Unit,
) {
    if (errorState == null) return
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
    MobileLoginErrorComponent(errorState, spamTimeFinishedEvent, serial, errorState.errorMessage, loginErrorType, code)
}
