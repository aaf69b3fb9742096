/*
 * Renders the in-app registration step of the login flow as a Compose screen, picking its content
 * from the given InAppState and registration sub-state. In the Creating state, a two-tab row sends
 * a registration action with a Phone or Email sub-state through changeStateAction, and a crossfade
 * shows the form that matches the current subState. In the Verify state, it shows the phone or
 * email verification screen for that subState. Any info message is shown first, and the only state
 * kept here is the remembered tab index.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileLoginByPhoneScreen
import com.tordanor.android.login_ui.presentation.mobile.compose.MobileVerifyPhoneScreen
import com.tordanor.android.login_ui.presentation.mobile.compose.TabRow
import com.tordanor.android.login_ui.presentation.mobile.compose.TabTitle

import kotlin.reflect.KFunction1

/**
 * Tab clicks only move the local tab index and emit actions, so the caller must recompose this
 * function with an updated inAppState and subState for the shown form to change.
 */
@Composable
fun MobileLoginSignUpByPhoneScreen(
    inAppState: InAppState,
    changeStateAction: (Action) -> Unit,
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    errorState: LoginStateErrorBlock?,
    code: String?,
    serial: String,
    action: KFunction1<LoginAction, Unit>,
    subState: InAppRegistrationSubState?,
    infoMessage: InfoMessage<InfoMessageType>?,
    clickAction: (Action) -> Unit,
    subscriber: Subscriber?,
    spamTimeFinishedEvent: () -> Unit,
    state: LoginDomainState,
) {
    // The order of this list fixes the tab indices, so index 0 must stay the phone title and index
    // 1 the email title to match the when in the click handler below.
    val tabTitles = listOf(
        stringResource(R.string.mob_login_by_phone_tab),
        stringResource(R.string.mob_login_by_email_tab)
    )
    // This runs on every composition while infoMessage is non-null, before the column is laid out,
    // and hands clickAction to showInfoMessage.
    if (infoMessage != null) showInfoMessage(infoMessage, clickAction)
    Column(
        modifier = Modifier.wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (inAppState) {
            InAppState.Creating -> {
                // Tab 0 is sign-up by phone, tab 1 is sign-up by email
                val selectedTabPosition: MutableState<Int> = remember { mutableStateOf( if (subState !is InAppRegistrationSubState.Phone) 1 else 0 ) }
                Spacer(Modifier.size(ComposeStyling.dimens.value32dp))
                // selectedTabPosition is remembered without a key, so it is set from subState only
                // when this branch first composes: a Phone sub-state gives 0, while null or Email
                // gives 1. After that, only tab clicks change it, even if subState changes
                // elsewhere.
                TabRow(
                    selectedTabPosition = selectedTabPosition.value,
                ) {
                    tabTitles.forEachIndexed { index: Int, title: String ->
                        TabTitle(
                            title,
                            index,
                            selectedTabPosition.value,
                            {
                                // The index is updated before the action is sent, so the highlight
                                // moves at once, before the new subState comes back.
                                selectedTabPosition.value = index
                                when (index) {
                                    0 -> {
                                        // Choosing the phone tab sends a Phone sub-state with all
                                        // four fields null, so the phone form starts from an empty
                                        // sub-state.
                                        changeStateAction.invoke(
                                            LoginAction.InAppRegistrationAction(
                                                InAppRegistration.SelectBeginStateAction,
                                                InAppRegistrationSubState.Phone(
                                                    null, null, null, null,
                                                )
                                            )
                                        )
                                    }

                                    1 -> {
                                        changeStateAction.invoke(
                                            LoginAction.InAppRegistrationAction(
                                                InAppRegistration.SelectBeginStateAction,
                                                InAppRegistrationSubState.Email
                                            )
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
                // Crossfade keys on subState, so switching between Phone and Email fades over 250
                // ms. A null subState falls to the else branch and draws nothing.
                Crossfade(
                    targetState = subState,
                    animationSpec = tween(250)
                ) { currentSubState: InAppRegistrationSubState? ->
                    when (currentSubState) {
                        is InAppRegistrationSubState.Phone -> {
                            // System.currentTimeMillis() is read again on each recomposition of
                            // this branch and passed next to the sub-state's remainsSeconds,
                            // together with its phonePrefix.
                            MobileLoginByPhoneScreen(
                                errorMessage,
                                loginErrorType,
                                errorState,
                                {},
                                code,
                                serial,
                                {},
                                false,
                                action,
                                currentSubState.phonePrefix,
                                System.currentTimeMillis(), currentSubState.remainsSeconds,
                                state
                            )
                        }
                        InAppRegistrationSubState.Email -> {
                            // Here the spam-block-finished callback sends
                            // LoginAction.OnSpamBlockFinished through clickAction, unlike the
                            // email verify branch, which calls spamTimeFinishedEvent.
                            MobileLoginCreateSubscriberScreen(
                                clickAction,
                                subscriber,
                                loginErrorType,
                                errorState,
                                serial,
                                code,
                                { clickAction.invoke(LoginAction.OnSpamBlockFinished) }
                            )
                        }
                        else -> {}
                    }
                }
            }
            is InAppState.Verify -> {
                 // In the Verify state there are no tabs, so subState alone picks the verification
                 // screen, and any other value shows nothing.
                 when (subState) {
                     is InAppRegistrationSubState.Phone -> {
                         // phoneNumber is force-unwrapped twice, so a Phone sub-state that reaches
                         // Verify must carry a number or this throws a NullPointerException. The
                         // serial is taken from errorState, or an empty string when there is none.
                         // A null remainsSeconds falls back to 60 * 1000L, which is 60000.
                         MobileVerifyPhoneScreen(
                             subState.phoneNumber!!,
                             clickAction,
                             errorState,
                             errorState?.serialNumber ?: "",
                             {},
                             errorState?.errorCode,
                             errorState?.internalError,
                             subState.id,
                             subState.phoneNumber!!,
                             System.currentTimeMillis(), subState.remainsSeconds ?: 60 * 1000L,
                             state
                         )
                     }
                     InAppRegistrationSubState.Email -> {
                         // Register data and codeTimeRetrieve come from the Verify state itself,
                         // and a null codeTimeRetrieve becomes 60000. The email comes from
                         // subscriber, or an empty string when subscriber or its email is null.
                         VerifyAccountScreen(
                             clickAction,
                             errorState,
                             serial,
                             spamTimeFinishedEvent,
                             code,
                             loginErrorType, true,
                             inAppState.registerData,
                             subscriber?.email ?: "",
                             System.currentTimeMillis(), inAppState.codeTimeRetrieve ?: 60 * 1000L
                         )
                     }
                     else -> {}
                 }
            }
            else -> {}
        }
    }
}
