/*
 * Wraps the e-mail sign-in form and changes only its submit, which now clears focus before
 * forwarding the same context, name and password. Every other form parameter passes through as
 * given. The Facebook button is built under the form from the caller's callbackManager, tracker
 * and facebookClick.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import kotlin.reflect.KFunction1

/**
 * Username and password sign-in without the phone tab: the e-mail form, then Facebook when the
 * server allows it. Submitting closes the keyboard.
 */
@Composable
fun MobileLoginCredentialUSPSW(
    submitClick: (Context, String, String) -> Unit,
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    errorState: LoginStateErrorBlock?,
    spamTimeFinishedEvent: () -> Unit,
    code: String?,
    serial: String,
    inAppTypeClick: () -> Unit,
    isAppRegEnable: Boolean,
    socialLoginDto: SocialLoginDto?,
    callbackManager: CallbackManager?,
    tracker: AccessTokenTracker,
    facebookClick: (Context, String?, String?, String?, String?, String?, Boolean) -> Unit,
    focusManager: FocusManager,
    action: KFunction1<LoginAction, Unit>,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Focus is cleared before submitClick runs, so the keyboard is already closing when the
        // login request starts.
        MobileLoginByEmailScreen(
            submitClick = { context, name, password ->
                focusManager.clearFocus()
                submitClick(context, name, password)
            },
            errorMessage = errorMessage,
            loginErrorType = loginErrorType,
            errorState = errorState,
            spamTimeFinishedEvent = spamTimeFinishedEvent,
            code = code,
            serial = serial,
            inAppTypeClick = inAppTypeClick,
            isAppRegEnable = isAppRegEnable,
            action = action,
        )
        // Comparing with true makes a null socialLoginDto count as not allowed, so both the button
        // and its spacer are skipped.
        if (socialLoginDto?.isFacebookLoginAllowed == true) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
            // Padding is applied before fillMaxWidth, so the button fills the width left after
            // 11dp on each side rather than the full width.
            CustomFacebookButton(
                Modifier.padding(horizontal = ComposeStyling.dimens.value11dp).fillMaxWidth(),
                callbackManager,
                tracker,
                facebookClick,
            )
        }
    }
}
