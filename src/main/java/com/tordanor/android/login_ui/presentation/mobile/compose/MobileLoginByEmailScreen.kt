/*
 * Renders an email-and-password login form in Compose, with an error panel below it. The two text
 * fields keep their values in remembered state, and both the keyboard Send action and the submit
 * button pass the current texts and the current Context to submitClick. The form is composed only
 * while isSubmitVisible(errorState) returns true. The error panel appears whenever errorState is
 * non-null, so the form and the panel can show together. Forgot-password goes through action, and
 * sign-up goes through inAppTypeClick.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.ForgotPassword
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R
import kotlin.reflect.KFunction1

@Composable
fun MobileLoginByEmailScreen(
    submitClick: (Context, String, String) -> Unit,
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    errorState: LoginStateErrorBlock?,
    spamTimeFinishedEvent: () -> Unit,
    code: String?,
    serial: String,
    inAppTypeClick: () -> Unit,
    isAppRegEnable: Boolean,
    action: KFunction1<LoginAction, Unit>,
) {
    // These requesters are created on every composition rather than remembered; pinRequester lets
    // the name field's Next key move focus to the password field.
    val nameRequester = FocusRequester()
    val pinRequester = FocusRequester()

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The field state is remembered in the Column scope rather than inside the isSubmitVisible
        // branch, so typed text is kept while the form is hidden and shown again.
        var textNameValue by remember { mutableStateOf(TextFieldValue("")) }
        var textPasswordValue by remember { mutableStateOf(TextFieldValue("")) }

        // The Context is read once here and captured by both submit lambdas below.
        val context = LocalContext.current

        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value14dp))

        // Everything up to the error block depends on this check, including the sign-up row.
        if (isSubmitVisible(errorState)) {
            // The trailing icon clears the name to an empty value, and this field never shows an
            // error state.
            MobileLoginTextInputComponent(
                textValue = textNameValue,
                onTextChanged = { textNameValue = it },
                textLabelId = R.string.mobile_login_hint_username,
                iconClick = { textNameValue = TextFieldValue("") },
                layoutID = "name",
                keyboardActions = KeyboardActions(
                    onNext = {
                        pinRequester.requestFocus()
                    },
                ),
                focusRequester = nameRequester,
                isError = false,
            )

            // The password field's icon click does nothing. Its Send action submits directly, so
            // unlike the button it is not gated on both fields being non-empty.
            MobileLoginTextInputComponent(
                textValue = textPasswordValue,
                onTextChanged = { textPasswordValue = it },
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Send,
                isPasswordType = true,
                textLabelId = R.string.stb_login_hint_password,
                iconClick = {},
                layoutID = "password",
                keyboardActions = KeyboardActions(
                    onSend = {
                        submitClick(context, textNameValue.text, textPasswordValue.text)
                    },
                ),
                focusRequester = pinRequester,
            )

            // The forgot-password link is end-aligned with no header text; it dispatches
            // ForgotPasswordAction carrying SelectBeginStateAction through action.
            TextRowHeaderWithClickable(
                headerTextId = null,
                clickableTextId = R.string.reset_password_credentials_hint,
                click = {
                    action(LoginAction.ForgotPasswordAction(ForgotPassword.SelectBeginStateAction))
                },
                arrangement = Arrangement.End,
            )

            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))

            // The button is enabled only when both texts are non-empty; for example, name "a" with
            // an empty password leaves it disabled.
            MobileLoginSolidButtonStyledComponent(
                onClick = {
                    submitClick(context, textNameValue.text, textPasswordValue.text)
                },
                textId = R.string.submit_btn,
                isEnabled = textNameValue.text.isNotEmpty() && textPasswordValue.text.isNotEmpty(),
            )

            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))

            // The sign-up row appears only when app registration is enabled, and only inside the
            // visible form.
            if (isAppRegEnable) {
                TextRowHeaderWithClickable(
                    headerTextId = R.string.mob_login_select_credential_create_account_hint_short,
                    clickableTextId = R.string.stb_login_sign_up,
                    click = inAppTypeClick,
                    arrangement = Arrangement.Center,
                )
            }
        }

        // This block does not depend on isSubmitVisible. It forwards serial, code, the message and
        // the error type, plus spamTimeFinishedEvent, to the error component.
        if (errorState != null) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))

            MobileLoginErrorComponent(
                errorState = errorState,
                spamTimeFinishedEvent = spamTimeFinishedEvent,
                serial = serial,
                errorMessage = errorMessage,
                loginErrorType = loginErrorType,
                code = code,
            )
        }
    }
}
