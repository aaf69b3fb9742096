/*
 * Lays out the sign-in choices as one centred column and hands each click straight to the
 * callbacks it is given. The Facebook button gets callbackManager, tracker and facebookClick
 * unchanged from the caller. Each optional button brings its own spacer, so a hidden option leaves
 * no gap.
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
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

/**
 * The ways to sign in: username and password, a link code, creating an account when in-app
 * registration is on, and Facebook when the server allows it.
 */
@Composable
fun LoginTypeSelectionScreen(
    usernameClick: () -> Unit,
    linkCodeClick: () -> Unit,
    createAccountClick: () -> Unit,
    isInAppEnable: Boolean,
    socialLoginDto: SocialLoginDto,
    callbackManager: CallbackManager?,
    tracker: AccessTokenTracker,
    facebookClick: (Context, String?, String?, String?, String?, String?, Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 32dp gap above the first button.
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value32dp))
        // Username and password is the only solid button. Its click just calls usernameClick, and
        // the caller decides what happens next.
        MobileLoginSolidButtonStyledComponent(onClick = usernameClick, textId = R.string.mob_login_select_credential_username)
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
        // The link-code button is outlined in the primary colour, while the create-account button
        // below uses onPrimary.
        MobileLoginOutlinedButtonSubHeaderStyledComponent(
            onClick = linkCodeClick,
            textId = R.string.mob_login_select_credential_link_code,
            outlinedColor = ComposeStyling.appColors.primary,
            backgroundColor = ComposeStyling.appColors.background,
        )
        // The spacer sits inside the check, so with in-app registration off no extra 16dp is left.
        if (isInAppEnable) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
            MobileLoginOutlinedButtonSubHeaderStyledComponent(
                onClick = createAccountClick,
                textId = R.string.mob_login_select_credential_create_account,
                outlinedColor = ComposeStyling.appColors.onPrimary,
                backgroundColor = ComposeStyling.appColors.background,
            )
        }
        // CustomFacebookButton joins the composition only when this flag holds, so the tracker
        // starts tracking and the login callback is registered only then.
        if (socialLoginDto.isFacebookLoginAllowed) {
            Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))
            CustomFacebookButton(
                Modifier.padding(horizontal = ComposeStyling.dimens.value11dp).fillMaxWidth(),
                callbackManager,
                tracker,
                facebookClick,
            )
        }
    }
}
