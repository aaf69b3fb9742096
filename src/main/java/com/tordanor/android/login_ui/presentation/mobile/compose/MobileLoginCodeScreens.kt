/*
 * Three public screens differ only in the description and hint string resources and the field's
 * starting text. That text is the pid for LoginProviderScreen and empty for the other two, and
 * everything else goes unchanged to the private LoginCodeEntry. The entry keeps the typed text in
 * remembered state and hands it, with the composition's Context, to submit when the keyboard's
 * Send key is pressed. The button path receives submit itself as click. The error block is added
 * only while errorState is non-null.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

/**
 * Provider id entry, starting with the id the login already knows. serial is shown with an error.
 */
@Composable
fun LoginProviderScreen(
    errorState: LoginStateErrorBlock?,
    serial: String,
    pid: String,
    onBack: () -> Unit,
    loginErrorType: InternalErrorResult?,
    errorMessage: String?,
    code: String?,
    submit: (String, Context) -> Unit,
) = LoginCodeEntry(
    R.string.login_provider_description, R.string.login_provider_hint_pid, pid,
    errorState, serial, onBack, loginErrorType, errorMessage, code, submit,
)

/**
 * Link code entry.
 */
@Composable
fun MobileLoginPinCodeScreen(
    errorState: LoginStateErrorBlock?,
    serial: String,
    onBack: () -> Unit,
    loginErrorType: InternalErrorResult?,
    errorMessage: String?,
    code: String?,
    submit: (String, Context) -> Unit,
) = LoginCodeEntry(
    R.string.login_link_code_description, R.string.login_link_code_hint, "",
    errorState, serial, onBack, loginErrorType, errorMessage, code, submit,
)

/**
 * Security code entry, for an account that asks for one after its credentials.
 */
@Composable
fun MobileLoginSecurityCodeScreen(
    errorState: LoginStateErrorBlock?,
    serial: String,
    onBack: () -> Unit,
    loginErrorType: InternalErrorResult?,
    errorMessage: String?,
    code: String?,
    submit: (String, Context) -> Unit,
) = LoginCodeEntry(
    R.string.login_security_code_description, R.string.login_security_code_hint, "",
    errorState, serial, onBack, loginErrorType, errorMessage, code, submit,
)

/**
 * A description, a numeric field with its submit button, and the error under them. The system
 * back press calls onBack.
 */
@Composable
private fun LoginCodeEntry(
    @StringRes descriptionId: Int,
    @StringRes labelId: Int,
    initialValue: String,
    errorState: LoginStateErrorBlock?,
    serial: String,
    onBack: () -> Unit,
    loginErrorType: InternalErrorResult?,
    errorMessage: String?,
    code: String?,
    submit: (String, Context) -> Unit,
) {
    BackHandler(onBack = onBack)
    // Read here during composition because the Send callback below runs outside composition, where
    // LocalContext cannot be read; the captured value is what that callback passes to submit.
    val context = LocalContext.current
    // Remembered without a key, so initialValue is read only on first composition: if the caller
    // later passes a different pid, the field keeps its current text instead of resetting.
    val value = remember { mutableStateOf(TextFieldValue(initialValue)) }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value29dp))
        MobileLoginStyledText(textId = descriptionId)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        // Send on the keyboard calls submit with the current text and the captured context, with
        // no check for blank text; typed length is capped by maxChar32.
        MobileLoginTextInputWithSubmitComponent(
            click = submit,
            labelTextId = labelId,
            textValue = value.value,
            onTextChanged = { value.value = it },
            maxChar = maxChar32,
            imeAction = ImeAction.Send,
            keyboardActions = KeyboardActions(onSend = { submit(value.value.text, context) }),
        )
        if (errorState != null) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
            // The spam-finished callback is an empty lambda here, so the end of a spam block is
            // not reported from these screens. The message shown is the errorMessage parameter,
            // not a field of errorState.
            MobileLoginErrorComponent(errorState, {}, serial, errorMessage, loginErrorType, code)
        }
    }
}
