package com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginErrorComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginOutlinedButtonSubHeaderStyledComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginSolidButtonStyledComponent
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginStyledText

/**
 * A password reset step: the e-mail it is for, the wait before a new code, the error and the
 * notice. The end of a spam block is sent as OnSpamBlockFinished.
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
    if (infoMessage != null) showInfoMessage(infoMessage, clickAction)
    val (email, remains, start) = when (passwordState) {
        is ForgotPasswordState.Begin -> Triple(passwordState.email, passwordState.remainsSeconds, passwordState.spamTimeStart)
        is ForgotPasswordState.Verify -> Triple(passwordState.email, passwordState.remainsSeconds, passwordState.spamTimeStart)
        is ForgotPasswordState.ChangePassword -> Triple(passwordState.email, passwordState.remainsSeconds, passwordState.spamTimeStart)
    }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        MobileLoginStyledText(textId = R.string.login_reset_password_email_hint)
        MobileLoginStyledText(text = email ?: "", textColor = ComposeStyling.appColors.onPrimary)
        CodeWait(start, remains)
        AccountError(errorState, serial, code, loginErrorType) { clickAction(LoginAction.OnSpamBlockFinished) }
    }
}

/**
 * In-app registration before a way is chosen: the subscriber's e-mail if one is known, the choice
 * of signing up by phone or by e-mail, the error and the notice.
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
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        subscriber?.email?.let { MobileLoginStyledText(text = it, textColor = ComposeStyling.appColors.onPrimary) }
        if (inAppState is InAppState.Verify) CodeWait(System.currentTimeMillis(), inAppState.codeTimeRetrieve)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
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
 * The e-mail tab of sign-up: the subscriber's e-mail as far as it is known, and the error.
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
        MobileLoginStyledText(textId = R.string.login_create_account_email_hint)
        MobileLoginStyledText(text = subscriber?.email ?: "", textColor = ComposeStyling.appColors.onPrimary)
        AccountError(errorState, serial, code, loginErrorType, spamTimeFinishedEvent)
    }
}

/**
 * Account verification: where the code went, the wait before a new one when showTimer is set, and
 * the error.
 */
@Suppress("UNUSED_PARAMETER")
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
        MobileLoginStyledText(text = LocalContext.current.getString(R.string.login_verify_account_email_sent, email))
        if (showTimer) CodeWait(spamTimeStart, remainsSeconds)
        AccountError(errorState, serial, code, loginErrorType, spamTimeFinishedEvent)
    }
}

/**
 * The countdown to when a new code may be asked for; nothing once it has run out.
 */
@Composable
private fun CodeWait(spamTimeStart: Long, remains: Long?) {
    val timeRemains = spamTimeStart + (remains ?: 0L) - System.currentTimeMillis()
    if (timeRemains <= 0L) return
    val timer = remember { mutableStateOf(AppCountDownTimer()) }
    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
    MobileLoginCodeTimerTextComponent(timeRemains, { timer.value.setEventListener(it) })
    timer.value.setupTimer(timeRemains, 500) {}
    timer.value.startTimer()
}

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
