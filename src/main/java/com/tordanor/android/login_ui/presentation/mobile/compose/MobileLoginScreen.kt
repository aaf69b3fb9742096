/*
 * Drives the whole mobile login flow from one composable that shows a different sub-screen for
 * each LoginDomainState emitted by MobileLoginViewModel. LoginScreen sends an initial action,
 * collects the state flow and works out display flags from the helper predicates below (back
 * button, logo, scroll, progress). It places the overlays and the main column with a ConstraintSet
 * that matches children through four string layout ids. User input goes back to the view model
 * through its action methods, and each new state it emits recomposes the screen. Two flags held in
 * remember keep their values across state changes for the life of the composition.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.layoutId
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.BrowserActivity
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.mobile.SignUpQRWebRedirectDialogMobile
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel
import com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens.ForgotPasswordScreen
import com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens.MobileLoginCreateAccountScreen
import com.tordanor.android.login_ui.presentation.mobile.compose.accountScreens.MobileLoginSignUpByPhoneScreen

/**
 * These ids are used twice, by Modifier.layoutId on the children and by createRefFor in
 * generateConstraintSet; if the two sides stop matching, that child loses its constraints.
 */
private const val backButton = "backButton"
private const val facebookButton = "facebookButton"
private const val mainContent = "mainContent"
private const val progress = "progress"

/**
 * Entry composable for the login flow; the caller supplies the Facebook callback manager (which
 * may be null) and the token tracker, and they are passed unchanged to every Facebook button
 * rendered here.
 */
@Composable
fun LoginScreen(
    loginViewModel: MobileLoginViewModel,
    localFacebookCallbackManager: CallbackManager?,
    tracker: AccessTokenTracker,
) {
    // Keyed on the view model, so InitialAction runs when the screen first enters composition and
    // again only if a different view model instance is passed, not on ordinary recompositions;
    // onDispose undoes nothing.
    DisposableEffect(loginViewModel) {
        loginViewModel.onAction(LoginAction.InitialAction(null, false))
        onDispose {
        }
    }
    // Until the flow emits, the screen sees Default: no progress and no back button, the logo is
    // shown, and the state switch below falls into its empty else branch.
    val state = loginViewModel.linkLoginState().collectAsState(LoginDomainState.Default)
    val appLogoId = loginViewModel.getAppLogoID(AppConfigProvider.config.selectedAppTheme)
    val value = state.value
    val context = LocalContext.current
    // The title given to the logo component changes with the state, for example "sign in" for
    // CredentialUsPsw, and otherwise falls back to the application label.
    val appName = getAppName(context, value)
    // Set to true once ChooseProfile has been rendered, and nothing here sets it back to false;
    // isBackButtonEnable uses it so that CreateProfile offers a back button only after the profile
    // list has been shown.
    var isProfilesListReceived by remember { mutableStateOf(false) }
    // Switched on and off by the phone/email sub-screen through showFacebookClick, but the bottom
    // Facebook button is drawn only while the state is CredentialUsPsw.
    var isShowBottomFacebookBtn by remember { mutableStateOf(false) }

    val logoEnable = isLogoEnable(value)
    val scrollEnable = isScrollEnable(value)
    val isBack = isBackButtonEnable(value, isProfilesListReceived)
    val backgroundModifier = Modifier
        .fillMaxHeight()
        .background(ComposeStyling.appColors.background)

    val constraints = generateConstraintSet()
    // Every child of the ConstraintLayout is tagged with one of the layout ids so the constraint
    // set can position it; a child without a tag is not constrained by the set.
    val content =
        @Composable {
            val focusManager = LocalFocusManager.current
            val facebookClick = loginViewModel::signupFacebookButtonClick
            // Drawn alongside the main column, not in place of it, and centred because its
            // constraints link all four edges to the parent; BEGIN, for example, shows the spinner
            // over the logo.
            if (isProgressEnable(value)) {
                CircularProgressIndicator(
                    modifier = Modifier.layoutId(progress),
                    color = ComposeStyling.appColors.primary,
                )
            }

            // Anchored to the top-start corner; the padding keeps it away from the edges because
            // its constraint margins are zero.
            if (isBack) {
                TextButton(
                    modifier = Modifier
                        .padding(start = ComposeStyling.dimens.value14dp, bottom = ComposeStyling.dimens.value30dp)
                        .layoutId(backButton),
                    onClick = { loginViewModel.backButtonClick() },
                ) {
                    // The description is empty because the "back" Text next to it already gives
                    // the button its label.
                    Icon(
                        modifier = Modifier.size(
                            ComposeStyling.dimens.value16dp,
                            ComposeStyling.dimens.value10dp
                        ),
                        painter = painterResource(id = R.drawable.ic_arrow_left),
                        contentDescription = "",
                        tint = ComposeStyling.appColors.text_secondary
                    )
                    Text(
                        modifier = Modifier.padding(end = ComposeStyling.dimens.value12dp),
                        text = stringResource(id = R.string.back),
                        color = ComposeStyling.appColors.text_secondary,
                        style = ComposeStyling.appTypography.normalTextFonts.medium
                    )
                }
            }

            // Anchored bottom-end; both conditions must hold, so the flag stays set but has no
            // effect once the state leaves CredentialUsPsw.
            if (isShowBottomFacebookBtn && value is LoginDomainState.CredentialUsPsw) {
                CustomFacebookButton(
                    Modifier
                        .padding(
                            end = ComposeStyling.dimens.value14dp,
                            bottom = ComposeStyling.dimens.value43dp
                        )
                        .layoutId(facebookButton),
                    localFacebookCallbackManager,
                    tracker,
                    facebookClick
                )
            }

            // Handed to the phone/email screen so that it can decide whether the bottom Facebook
            // button appears.
            val showFacebookClick: (Boolean) -> Unit = { isShowBottomFacebookBtn = it }

            // TOA and ChooseProfile do not scroll; in both branches a tap on empty space in the
            // column clears focus, which hides the keyboard without a ripple.
            val columnModifier = if (scrollEnable) {
                Modifier
                    .verticalScroll(rememberScrollState())
                    .layoutId(mainContent)
                    .noRippleClickable { focusManager.clearFocus() }
            } else {
                Modifier
                    .layoutId(mainContent)
                    .noRippleClickable { focusManager.clearFocus() }
            }

            Column(
                modifier = columnModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The 50dp spacer pushes the logo down from the top edge, leaving room for the
                // back button overlay.
                if (logoEnable) {
                    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value50dp))
                    MobileLoginLogoComponent(appLogoId, appName)
                }
                // Each branch pulls the fields of loginStateErrorBlock out separately; when the
                // block is null every error field is null and the serial becomes an empty string.
                when (value) {
                    LoginDomainState.CreateProfile -> {
                        MobileLoginCreateProfileScreen { profileName, context ->
                            loginViewModel.actionCreateProfile(profileName, context)
                        }
                    }

                    is LoginDomainState.ChooseProfile -> {
                        // Writes to remembered state during composition so that a later
                        // CreateProfile state shows the back button.
                        isProfilesListReceived = true
                        MobileLoginChooseProfileScreen(
                            value.profiles,
                            { loginViewModel.actionChooseProfile(it) },
                            { loginViewModel.actionChooseProfileBackButton() }
                        )
                    }

                    is LoginDomainState.PROVIDER -> {
                        val stateError = value.loginStateErrorBlock
                        val errorCode = stateError?.errorCode
                        val errorMessage = stateError?.errorMessage
                        val internalError = stateError?.internalError
                        // When the view model holds no PID, the provider screen gets an empty
                        // string rather than null.
                        val pid = loginViewModel.PID ?: ""
                        val serial = stateError?.serialNumber ?: ""
                        LoginProviderScreen(
                            stateError,
                            serial,
                            pid,
                            { loginViewModel.actionProviderBackButton() },
                            internalError,
                            errorMessage,
                            errorCode,
                            { enteredPid, context -> loginViewModel.actionQrVerify(enteredPid, context) }
                        )
                    }

                    is LoginDomainState.CredentialLink -> {
                        val stateError = value.loginStateErrorBlock
                        val serial = stateError?.serialNumber ?: ""
                        val errorCode = stateError?.errorCode
                        val errorMessage = stateError?.errorMessage
                        val internalError = stateError?.internalError
                        MobileLoginPinCodeScreen(
                            stateError,
                            serial,
                            { loginViewModel.actionPinCodeBackButton() },
                            internalError,
                            errorMessage,
                            errorCode,
                            { linkCode, context -> loginViewModel.actionPinCode(linkCode, context) }
                        )
                    }

                    is LoginDomainState.CredentialsTypeSelection -> {
                        // The composition context is captured so that the create-account action
                        // can receive it when the button is clicked.
                        val context = LocalContext.current
                        LoginTypeSelectionScreen(
                            { loginViewModel.actionLoginChooseTypeUsername() },
                            { loginViewModel.actionLoginChooseTypeLinkCode() },
                            { loginViewModel.actionLoginChooseTypeCreateAccount(context) },
                            value.isInAppEnable,
                            value.socialLoginDto,
                            localFacebookCallbackManager,
                            tracker,
                            facebookClick,
                        )
                    }

                    is LoginDomainState.CredentialUsPsw -> {
                        val context = LocalContext.current
                        // A non-null sub-state selects the phone/email flow, and a null one
                        // selects the classic username/password form.
                        when {
                            value.credentialUsPswSubState != null -> {
                                val stateError = value.loginStateErrorBlock
                                val errorCode = stateError?.errorCode
                                val errorMessage = stateError?.errorMessage
                                val internalError = stateError?.internalError
                                val serial = stateError?.serialNumber ?: ""

                                MobileLoginPhoneEmailScreen(
                                    loginViewModel::phoneEmailNumberValueWatcher,
                                    { context, name, password ->
                                        loginViewModel.phoneEmailButtonClick(context, name, password)
                                    },
                                    errorMessage,
                                    internalError,
                                    stateError,
                                    {},
                                    errorCode,
                                    serial,
                                    { loginViewModel.phoneEmailSignUpClick(context, value) },
                                    value.isInAppEnable,
                                    value.socialLoginDto,
                                    loginViewModel::phoneEmailAction,
                                    showFacebookClick,
                                    value.credentialUsPswSubState,
                                    value
                                )
                            }

                            else -> {
                                val stateError = value.loginStateErrorBlock
                                val errorCode = stateError?.errorCode
                                val errorMessage = stateError?.errorMessage
                                val internalError = stateError?.internalError
                                val serial = stateError?.serialNumber ?: ""
                                // Unlike the phone/email screen, this form gets the focus manager
                                // and the Facebook manager and tracker directly, and reports the
                                // end of the spam block to the view model.
                                MobileLoginCredentialUSPSW(
                                    { context, name, password ->
                                        loginViewModel.credentialButtonClick(context, name, password)
                                    },
                                    errorMessage,
                                    internalError,
                                    stateError,
                                    { loginViewModel.credentialSpamTimeFinished() },
                                    errorCode,
                                    serial,
                                    { loginViewModel.credentialSignUpClick(context) },
                                    value.isInAppEnable,
                                    value.socialLoginDto,
                                    localFacebookCallbackManager,
                                    tracker,
                                    facebookClick,
                                    focusManager,
                                    loginViewModel::credentialEmailNumberValueWatcher
                                )
                            }
                        }
                    }

                    is LoginDomainState.TOA -> {
                        // Shows the announcement and sends a single accept action; this state has
                        // no logo, no back button and no scrolling.
                        MobileLoginToaScreen(
                            value.toaAnnouncement,
                            { loginViewModel.actionLoginToa() }
                        )
                    }

                    is LoginDomainState.SecurityCode -> {
                        val stateError = value.loginStateErrorBlock
                        val serial = stateError?.serialNumber ?: ""
                        val errorCode = stateError?.errorCode
                        val internalError = stateError?.internalError
                        val errorMessage = stateError?.errorMessage

                        // The current state is passed with the entered code so that the view model
                        // can submit it in the context of this exact SecurityCode state.
                        MobileLoginSecurityCodeScreen(
                            stateError,
                            serial,
                            { loginViewModel.actionLoginSecurityCodeBackButton() },
                            internalError,
                            errorMessage,
                            errorCode,
                            { code, context -> loginViewModel.actionLoginSecurityCode(value, code, context) }
                        )
                    }

                    is LoginDomainState.InAppRegistrationState -> {
                        // A non-null registration sub-state selects the sign-up-by-phone flow;
                        // otherwise the create-account screen is shown, which gets only a value
                        // watcher and no button callbacks.
                        when {
                            value.inAppRegistrationSubState != null -> {
                                val stateError = value.loginStateErrorBlock
                                val errorMessage = stateError?.errorMessage
                                val serial = stateError?.serialNumber ?: ""
                                val errorCode = stateError?.errorCode
                                val internalError = stateError?.internalError
                                MobileLoginSignUpByPhoneScreen(
                                    value.inAppState,
                                    loginViewModel::inAppRegistrationChangeState,
                                    errorMessage,
                                    internalError,
                                    stateError,
                                    errorCode,
                                    serial,
                                    loginViewModel::inAppRegistrationButtonClick,
                                    value.inAppRegistrationSubState,
                                    value.infoMessage,
                                    loginViewModel::inAppRegistrationClickAction,
                                    value.subscriber,
                                    { loginViewModel.inAppRegistrationSpamTimeFinished() },
                                    value
                                )
                            }
                            else -> {
                                val stateError = value.loginStateErrorBlock
                                val serial = stateError?.serialNumber ?: ""
                                val errorCode = stateError?.errorCode
                                val internalError = stateError?.internalError
                                MobileLoginCreateAccountScreen(
                                    value.inAppState,
                                    loginViewModel::inAppRegistrationValueWatcher,
                                    stateError,
                                    serial,
                                    errorCode,
                                    internalError,
                                    value.subscriber,
                                    value.infoMessage
                                )
                            }
                        }
                    }

                    is LoginDomainState.ForgotPassword -> {
                        val stateError = value.loginStateErrorBlock
                        val serial = stateError?.serialNumber ?: ""
                        val errorCode = stateError?.errorCode
                        val internalError = stateError?.internalError
                        // The sub-screen sends its actions through onAction directly, and its
                        // heading comes from passwordState through getAppName.
                        ForgotPasswordScreen(
                            loginViewModel::onAction,
                            stateError,
                            serial,
                            errorCode,
                            internalError,
                            value.passwordState,
                            value.infoMessage,
                        )
                    }
                    is LoginDomainState.VerifySmsCode -> {
                        val stateError = value.loginStateErrorBlock
                        val serial = stateError?.serialNumber ?: ""
                        val errorCode = stateError?.errorCode
                        val internalError = stateError?.internalError

                        // System.currentTimeMillis() is read again on every recomposition, and a
                        // null codeTimeRetrieve falls back to 60,000 ms, so the resend timer gets
                        // 60 seconds; phoneNumber fills two argument slots.
                        MobileVerifyPhoneScreen(
                            value.phoneNumber,
                            loginViewModel::onAction,
                            stateError,
                            serial,
                            {},
                            errorCode,
                            internalError,
                            value.id,
                            value.phoneNumber,
                            System.currentTimeMillis(),
                            value.codeTimeRetrieve ?: 60_000L,
                            value
                        )
                    }

                    else -> {}
                }
            }
        }

    // Fills the available height and paints the theme background behind every sub-screen.
    ConstraintLayout(
        constraintSet = constraints,
        modifier = backgroundModifier,
        content = content
    )
}

/**
 * Opens the web sign-up redirect dialog for the given context; the constructor flag is passed as
 * true.
 */
fun doSignUpWebRedirectUrl(current: Context) {
    SignUpQRWebRedirectDialogMobile.showDialog(
        SignUpQRWebRedirectDialogMobile(
            current,
            true
        )
    )
}

/**
 * Opens the in-app browser activity on the web redirect URL given by the configured system
 * provider.
 */
fun doInAppRedirectUrl(current: Context) {
    BrowserActivity.startWebViewActivity(
        current,
        AppConfigProvider.config.systemProvider.inAppWebRedirectUrl()
    )
}


/**
 * Checks run in order: a ForgotPassword state gives a heading per step (Begin gives "reset
 * password"), CredentialUsPsw gives "sign in", and registration with a sub-state gives "sign up";
 * anything else uses the app label. As a when expression over passwordState this must stay
 * exhaustive, so a new ForgotPasswordState subtype has to be handled here.
 */
private fun getAppName(context: Context, state: LoginDomainState): String {
    return when {
        state is LoginDomainState.ForgotPassword -> when (state.passwordState) {
            is ForgotPasswordState.Begin -> context.getString(R.string.reset_password)
            is ForgotPasswordState.ChangePassword -> context.getString(R.string.change_password)
            is ForgotPasswordState.Verify -> context.getString(R.string.stb_login_verify_account)
        }
        state is LoginDomainState.CredentialUsPsw -> context.getString(R.string.sign_in)
        state is LoginDomainState.InAppRegistrationState && state.inAppRegistrationSubState != null -> context.getString(
            R.string.sign_up
        )
        else -> {
            val applicationInfo = context.applicationInfo
            // A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel
            // is used; any other value is resolved as a string resource.
            when (val res = applicationInfo?.labelRes) {
                0 -> applicationInfo.nonLocalizedLabel.toString()
                else -> context.getString(res!!)
            }
        }
    }
}

/**
 * The back button is pinned to the top-start corner and the Facebook button to the bottom-end
 * corner; the main content and the progress indicator link all four edges to the parent, so each
 * is centred when it is smaller than the parent.
 */
private fun generateConstraintSet() =
    ConstraintSet {
        val backButtonRef = createRefFor(backButton)
        val facebookButtonRef = createRefFor(facebookButton)
        val mainContentRef = createRefFor(mainContent)
        val progressRef = createRefFor(progress)

        constrain(backButtonRef) {
            start.linkTo(parent.start, margin = 0.dp)
            top.linkTo(parent.top, margin = 0.dp)
        }

        constrain(facebookButtonRef) {
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom, margin = 0.dp)
        }

        constrain(mainContentRef) {
            start.linkTo(parent.start, margin = 0.dp)
            end.linkTo(parent.end, margin = 0.dp)
            bottom.linkTo(parent.bottom, margin = 0.dp)
            top.linkTo(parent.top, margin = 0.dp)
        }

        constrain(progressRef) {
            start.linkTo(parent.start, margin = 0.dp)
            end.linkTo(parent.end, margin = 0.dp)
            bottom.linkTo(parent.bottom, margin = 0.dp)
            top.linkTo(parent.top, margin = 0.dp)
        }
    }

/**
 * The first matching branch wins, and any state not listed (SecurityCode, VerifySmsCode,
 * ThemeSelect) falls through to true.
 */
fun isBackButtonEnable(state: LoginDomainState, isProfilesListReceived : Boolean = false) = when {
    state is LoginDomainState.PROVIDER -> state.showBackButton
    state is LoginDomainState.CredentialsTypeSelection -> state.showBackButton
    // Needs both the state flag and the isNoraGo config; showBackButton true with isNoraGo false
    // still hides the button.
    state is LoginDomainState.CredentialUsPsw -> state.showBackButton && AppConfigProvider.config.isNoraGo
    // Only the first step of password recovery offers a back button; ChangePassword and Verify do
    // not.
    state is LoginDomainState.ForgotPassword -> when (state.passwordState) {
        is ForgotPasswordState.Begin -> true
        else -> false
    }
    // Back is offered only while inAppState is Creating.
    state is LoginDomainState.InAppRegistrationState -> when (state.inAppState) {
        is InAppState.Creating -> true
        else -> false
    }
    // With the default argument false, a caller that leaves out the flag never gets a back button
    // for CreateProfile.
    state is LoginDomainState.CreateProfile -> isProfilesListReceived
    state is LoginDomainState.CredentialLink -> state.isBackButtonEnable
    state is LoginDomainState.TOA -> false
    state is LoginDomainState.ChooseProfile -> false
    state is LoginDomainState.BEGIN -> false
    state is LoginDomainState.REQUEST -> false
    state is LoginDomainState.REDIRECTING -> false
    state is LoginDomainState.SUCCESS -> false
    state is LoginDomainState.ProfileSelect -> false
    state is LoginDomainState.Default -> false

    else -> {
        true
    }
}

/**
 * Returns false whenever a spam block time is present, whatever its value, and true when there is
 * no error block or no block time.
 */
fun isSubmitVisible(stateError: LoginStateErrorBlock?) : Boolean {
    if (stateError?.spamBlockTime != null) {
        return false
    }
    return true
}

/**
 * The logo is hidden for these five states and shown for every other one, Default and the progress
 * states included.
 */
fun isLogoEnable(state: LoginDomainState) = when {
    state is LoginDomainState.TOA -> false
    state is LoginDomainState.ProfileSelect -> false
    state is LoginDomainState.CreateProfile -> false
    state is LoginDomainState.SUCCESS -> false
    state is LoginDomainState.ChooseProfile -> false
    else -> {
        true
    }
}

/**
 * Only TOA and ChooseProfile turn scrolling off.
 */
fun isScrollEnable(state: LoginDomainState) = when {
    state is LoginDomainState.TOA -> false
    state is LoginDomainState.ChooseProfile -> false
    else -> {
        true
    }
}

/**
 * Exactly these four transitional states show the centred spinner; every other state shows none.
 */
fun isProgressEnable(state: LoginDomainState) = when {
    state is LoginDomainState.REQUEST -> true
    state is LoginDomainState.REDIRECTING -> true
    state is LoginDomainState.BEGIN -> true
    state is LoginDomainState.ThemeSelect -> true
    else -> {
        false
    }
}

/**
 * composed gives each modified element its own remembered interaction source; a null indication
 * removes the ripple while the click still fires, and a null role means no semantic role is
 * reported.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    clickable(
        indication = null,
        interactionSource = remember { MutableInteractionSource() },
        enabled = true,
        onClickLabel = "",
        role = null
    ) {
        onClick()
    }
}
