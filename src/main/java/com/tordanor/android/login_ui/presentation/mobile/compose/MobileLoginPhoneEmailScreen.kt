/*
 * Shows a login screen with phone and email tabs. Clicking a tab sends a state-change action, and
 * the passed-in subState decides which form is shown. After the layout, each composition
 * initialises the Facebook SDK if needed, may log out of Facebook, and reports to the caller
 * whether Facebook login should be shown.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R
import kotlin.reflect.KFunction1

@Composable
fun MobileLoginPhoneEmailScreen(
    changeStateAction: (Action) -> Unit,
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
    action: KFunction1<LoginAction, Unit>,
    showFacebookClick: (Boolean) -> Unit,
    subState: CredentialUsPswSubState?,
    state: LoginDomainState,
) {
    // The tab order here must match the indices used in tabPosition and in the click handler
    // below: 0 is phone and 1 is email.
    val tabs = listOf(stringResource(id = R.string.mob_login_by_phone_tab), stringResource(id = R.string.mob_login_by_email_tab))
    Column(modifier = Modifier.wrapContentHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // 0 = phone tab, 1 = email tab
        var tabPosition by remember { mutableStateOf(if (subState is CredentialUsPswSubState.Phone) 0 else 1) }
        // Spacing is taken from the shared styling dimens rather than a literal dp value.
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value32dp))

        // The highlighted tab follows the local tabPosition, not subState. The initial value comes
        // from subState, but remember has no key, so a later external change of subState does not
        // move the highlight.
        TabRow(
            selectedTabPosition = tabPosition,
        ) {
            // Each title gets its index and the current position, so TabTitle can tell whether it
            // is the selected one.
            tabs.forEachIndexed { index, title ->
                TabTitle(
                    title,
                    index,
                    tabPosition,
                    onClick = {
                        tabPosition = index
                        when (index) {
                            0 -> {
                                // Choosing the phone tab starts a new Phone sub-state with both
                                // fields null, so any earlier prefix and countdown are dropped.
                                changeStateAction(LoginAction.SelectUswPasStateAction(CredentialUsPswSubState.Phone(null, null)))
                            }
                            1 -> {
                                changeStateAction(LoginAction.SelectUswPasStateAction(CredentialUsPswSubState.Email))
                            }
                        }
                    },
                )
            }
        }

        // The form follows subState, not the tab click itself. After a click, the form only
        // changes once the caller supplies the new subState, and the Crossfade takes 250 ms. A
        // null subState shows no form.
        Crossfade(targetState = subState, animationSpec = tween(250)) { target ->
            when (target) {
                is CredentialUsPswSubState.Phone -> MobileLoginByPhoneScreen(
                    errorMessage = errorMessage,
                    loginErrorType = loginErrorType,
                    errorState = errorState,
                    spamTimeFinishedEvent = spamTimeFinishedEvent,
                    code = code,
                    serial = serial,
                    inAppTypeClick = inAppTypeClick,
                    isAppRegEnable = isAppRegEnable,
                    action = action,
                    phonePrefix = target.phonePrefix,
                    spamTimeStart = System.currentTimeMillis(),
                    remainsSeconds = target.remainsSeconds,
                    state = state,
                )

                // Only the email form gets submitClick. The phone form instead gets the prefix and
                // remaining seconds from the sub-state, plus the whole LoginDomainState.
                CredentialUsPswSubState.Email -> MobileLoginByEmailScreen(
                    submitClick = submitClick,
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

                else -> {}
            }
        }
    }

    // This runs in composition, so the check is repeated on every recomposition and initialisation
    // happens at most once. The application context is used so no Activity is held by the SDK.
    if (!FacebookSdk.isInitialized()) {
        FacebookSdk.sdkInitialize(LocalContext.current.applicationContext);
    }

    // There is no remember or effect guard here, so logOut runs on every composition while the
    // flag stays true.
    if (socialLoginDto != null && socialLoginDto.isNeedLogOutFacebook) {
        LoginManager.getInstance().logOut()
    }

    // This callback runs on every composition. A null socialLoginDto counts as false.
    showFacebookClick(socialLoginDto != null && socialLoginDto.isFacebookLoginAllowed)
}
