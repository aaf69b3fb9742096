package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

/**
 * Signs in with Facebook: the click opens Facebook's login through callbackManager, and a
 * successful login hands its access token to facebookClick. The tracker follows token changes while
 * the button is shown. Needs an initialised Facebook SDK.
 */
@Composable
fun CustomFacebookButton(
    modifier: Modifier,
    callbackManager: CallbackManager?,
    tracker: AccessTokenTracker,
    facebookClick: (Context, String?, String?, String?, String?, String?, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val resultRegistryOwner = LocalActivityResultRegistryOwner.current

    DisposableEffect(callbackManager, tracker) {
        tracker.startTracking()
        callbackManager?.let {
            LoginManager.getInstance().registerCallback(it, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    facebookClick(context, null, null, null, null, result.accessToken.token, false)
                }

                override fun onCancel() {}

                override fun onError(error: FacebookException) {}
            })
        }
        onDispose {
            callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
            tracker.stopTracking()
        }
    }

    // Without a callback manager or an activity to return to, the login result has nowhere to go.
    MobileLoginSolidButtonStyledComponent(
        onClick = {
            if (callbackManager != null && resultRegistryOwner != null) {
                LoginManager.getInstance().logInWithReadPermissions(resultRegistryOwner, callbackManager, listOf("public_profile", "email"))
            }
        },
        textId = R.string.login_facebook_button,
        solidColor = FACEBOOK_BLUE,
        isEnabled = callbackManager != null && resultRegistryOwner != null,
        modifier = modifier.height(ComposeStyling.dimens.value48dp),
    )
}

private val FACEBOOK_BLUE = androidx.compose.ui.graphics.Color(0xFF1877F2)
