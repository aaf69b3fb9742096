/*
 * Runs the login screens as a state machine. Screen actions come in through onAction and brain
 * events through onBrainEvent. Each handler calls the repository, turns the result into a
 * LoginDomainState and passes it to applyState. applyState stores that state in loginModel and
 * emits it on the main dispatcher into a replaying shared flow. A successful login by credentials,
 * QR code or phone sends the push token, may show the terms for acceptance, connects the
 * fingerprint manager, then activates, chooses or creates a profile, and finally reports to the
 * master brain. Errors either become a login state carrying an error block or go to the brain as
 * an ErrorAction. The current state in loginModel is shared by every handler and decides back
 * navigation, spam-block recovery and where error blocks attach.
 */
package com.tordanor.android.login_core

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.tordanor.android.base_core.FeatureChecker
import com.tordanor.android.base_core.MagicDevicesUtils
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.announcement.AnnouncementList
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.isDarkTheme
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.FeaturesDataDto
import com.tordanor.android.base_core.domain.login.ForgotPassword
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppRegistration
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.QRCodeDataDTO
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginAnnouncement
import com.tordanor.android.base_core.domain.login.entity.LoginByPhoneData
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import com.tordanor.android.base_core.domain.login.entity.RegisterStatus
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.BrainEvent
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.domain.push.PushProvider
import com.tordanor.android.base_core.domain.push.PushRepository
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_core.utils.youbora.YouboraConfigManager
import com.tordanor.android.login_core.domain.formSpamBlockState
import com.tordanor.android.login_core.entity.LoginNetResult
import com.tordanor.android.login_core.utils.AuthUtils
import com.tordanor.android.login_core.utils.IsoUtils
import dagger.Reusable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dagger's Reusable scope lets the component cache and share an instance but does not promise a
 * single one. Two holders may therefore end up with separate use cases, each with its own
 * loginModel and state flow.
 */
@Reusable
class LoginUseCase @Inject constructor(
    private var repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    internal var pushRepository: PushRepository,
    private val pushProvider: PushProvider,
    private val masterBrain: MasterBrain,
    private val fingerPrintManager: FingerPrintManager,
)  : BaseUseCase {

    /**
     * onAction, doAcceptToa and sendPushToken launch their work on this scope, so those callers
     * return before the handler's network calls finish.
     */
    private val defaultScope = DefaultDomainScope()

    /**
     * Shared mutable model read and written by every handler: the current domain state, the
     * isReLogin and isThemeSelected flags, the last QR identifier, backToAfterGuestSign and the
     * first-login flag.
     */
    private val loginModel = LoginModel()

    /**
     * Replays the latest state, so a screen that subscribes late still sees the current state.
     */
    private val _loginStateFlow = MutableSharedFlow<LoginDomainState>(replay = 1)
    /**
     * Only applyStateOnMain emits into this flow. States written straight to
     * loginModel.loginDomainState, as the success paths and brain events do, reach subscribers
     * only through a later applyState call.
     */
    val loginDomainState: SharedFlow<LoginDomainState> = _loginStateFlow

    /**
     * Decides the isInAppEnable flag of every credentials and selection state. It is true when
     * sign-up redirects to the web or when the repository allows registration.
     */
    private fun isInAppOrSignUpRegistrationOn() =
        coreSystemProvider.isSignUpRedirectToWebEnable || repository.getIsRegisterAllowed()

    /**
     * Entry point for screen actions. Each action is handled in a new coroutine on defaultScope,
     * so this call never waits for the network, and a slow step only holds its own coroutine.
     */
    override fun onAction(action: Action) {
        defaultScope.launch {
            SPlog.d("LOGIN_CORE", "user action $action")
            // Actions of other features share the Action type, so anything that is not a
            // LoginAction is dropped here without a state change.
            if (action !is LoginAction) return@launch
            when (action) {
                // The screen opens on the state the brain prepared; BEGIN (or a clear) starts the login.
                is LoginAction.InitialAction -> {
                    // The state stored in the model can come from a brain event (see
                    // onBrainEvent), so a freshly opened screen shows what the brain prepared
                    // rather than starting over.
                    val state = loginModel.loginDomainState
                    // A clear request, or a model still at BEGIN or Default, runs the whole begin
                    // flow. Any other stored state is emitted again as it is, which puts a
                    // recreated screen back where the flow was.
                    if (action.isNeedClear || state == LoginDomainState.BEGIN || state == LoginDomainState.Default) setupBeginState()
                    else applyState(state)
                }
                // Back is resolved against the current model state in onBackToPreviousState; some
                // states emit nothing there.
                LoginAction.BackAction -> onBackToPreviousState()
                is LoginAction.OnLoginAction -> {
                    // The screen sends a validation message when its own checks fail, and in that
                    // case the server is never called.
                    val validationErrorMessage = action.validationErrorMessage
                    // The message becomes an error block on the current provider, credentials or
                    // link screen; other screens ignore it.
                    if (validationErrorMessage != null) setupValidationErrorState(validationErrorMessage)
                    else loginDefault(action.pid, action.userName, action.password, action.linkCode, action.securityCode, action.accessToken, action.isGuestMode)
                }
                is LoginAction.OnCreateProfileAction -> createProfile(action.profileName)
                is LoginAction.OnChooseProfileAction -> activateProfile(action.profile)
                // The code completes the login the security code state holds.
                is LoginAction.SendSecurityCodeAction -> {
                    // When the current state is not SecurityCode the safe cast gives null, and the
                    // login is sent with only the code and no pid, name, password, link code or
                    // token.
                    val state = loginModel.loginDomainState as? LoginDomainState.SecurityCode
                    // isGuestMode is left at its default false, so a security-code login is never
                    // a guest login.
                    loginDefault(state?.pid, state?.userName, state?.psw, state?.linkCode, action.code, state?.accessToken)
                }
                // Sent when a spam-block countdown ends; the same screen is shown again without
                // its error block.
                LoginAction.OnSpamBlockFinished -> finishSpamBlock()
                LoginAction.AcceptToaAction -> doAcceptToa()
                LoginAction.SelectLinkCodeStateAction -> setupCredentialLinkCodeState()
                // Both generate and refresh go through retrieveQrCode, which first cancels any
                // wait still running for an older QR identifier.
                LoginAction.GenerateQRCodeStateAction, LoginAction.RefreshQRCodeAction -> retrieveQrCode()
                // The wait is a login call in QR mode. It holds this coroutine until the server
                // answers that the code was scanned, that it expired or that the request failed.
                LoginAction.StartQRCodeAwaitingAction -> startQRScanningAwaiting()
                // Tells the server to stop waiting on the stored QR identifier, if any, and clears
                // it.
                LoginAction.CancelQRCodeAwaitingAction -> cancelQRScanningAwaiting()
                is LoginAction.SelectUswPasStateAction -> setupCredentialUswPswState(null, action.subState)
                // Opens the username/password form with the wanted sub-state. A phone sub-state is
                // rebuilt there with the current country prefix.
                LoginAction.SelectCredentialsTypeStateAction -> setupSelectCredentialsTypeState()
                LoginAction.SelectCreateProfileStateAction -> setupCreateProfileState()
                is LoginAction.UpdateModelAction -> onBrainEvent(BrainEvent.PreNavigationSetupEvent(action))
                is LoginAction.ForgotPasswordAction -> when (val step = action.forgotPassword) {
                    // Starts the forgot-password flow with empty fields and no countdown.
                    ForgotPassword.SelectBeginStateAction -> setupForgotPasswordBeginState()
                    // Builds the verify step from the previous forgot-password step, carrying over
                    // its email, register data and countdown.
                    ForgotPassword.SelectVerifyStateAction -> setupForgotPasswordVerifyState()
                    is ForgotPassword.InitiateResetPasswordAction -> initiateResetPasswordProcess(step.account)
                    is ForgotPassword.RetrieveVerifyCodeAction -> retrievePasswordVerifyCode(step.registerData, step.email)
                    is ForgotPassword.ConfirmVerifyCodeAction ->
                        confirmResetPasswordVerifyCode(step.registerData, step.resetCode, step.email, step.retrieveCodeTime, step.spamBlockTimeStart)
                    is ForgotPassword.ResetPasswordAction ->
                        resetPassword(step.registerData, step.password, step.resetCode, step.email, step.retrieveCodeTime, step.spamBlockTimeStart)
                }
                is LoginAction.InAppRegistrationAction -> when (val step = action.inAppRegistrationAction) {
                    // A null subscriber and null error block start registration with an empty
                    // form. A null subState first shows the request state (see
                    // setupBeginInAppState).
                    InAppRegistration.SelectBeginStateAction -> setupBeginInAppState(null, null, action.subState)
                    // Moves to the code-verification step while keeping the subscriber and verify
                    // data that the current or previous state holds.
                    InAppRegistration.SelectVerifyStateAction -> setupCreateAccountVerifyState()
                    is InAppRegistration.CreateSubscriberAction -> createSubscriber(step.subscriber)
                    is InAppRegistration.SendVerifyCodeAction -> sendCreateAccountVerifyCode(step.subscriberId, step.verifyCode)
                    is InAppRegistration.RetrieveVerifyCodeAction -> retrieveCreateAccountVerifyCode(step.subscriberId)
                }
                is LoginAction.LoginViaPhoneNumberAction -> loginViaPhoneNumber(action.phoneNumber, action.smsCode, action.id, action.state)
                is LoginAction.InitLoginViaPhoneNumberAction -> initLoginViaPhoneNumber(action.phoneNumber, action.state)
                is LoginAction.RequestNewCodeForLoginViaPhoneNumber -> requestNewCodeForLoginViaPhoneNumber(action.phoneNumber, action.id, action.state)
            }
        }
    }

    /**
     * Publishes the state to the screens; applyState calls it on the main dispatcher.
     */
    private suspend fun applyStateOnMain(state: LoginDomainState) {
        // With replay 1 and the default suspending overflow, emit can wait for a slow subscriber.
        // The value also becomes the one replayed to anyone who subscribes later.
        _loginStateFlow.emit(state)
    }

    /**
     * Handles three brain events: re-login, clear, and pre-navigation setup carrying an
     * UpdateModelAction. Any other event only gets logged.
     */
    override suspend fun onBrainEvent(event: Event) {
        SPlog.d("LOGIN_CORE", "brain event $event")

        if (event == BrainEvent.ReLoginEvent) {
            // Setting isReLogin before the begin flow makes setupBeginState go straight to
            // loginDefault, skips the terms step on success and has processProfiles activate the
            // first profile.
            loginModel.isReLogin = true
            setupBeginState()
            return
        } else if (event == BrainEvent.ClearEvent) {
            // Clearing drops the fingerprint connection and resets the model to BEGIN without
            // emitting. Subscribers keep the last replayed state until an InitialAction sees BEGIN
            // and restarts.
            fingerPrintManager.disconnect()
            loginModel.loginDomainState = LoginDomainState.BEGIN

        } else if (event is BrainEvent.PreNavigationSetupEvent
            && event.action is LoginAction.UpdateModelAction
        ) {
            // The item says which login screen the brain is about to show. Most branches only
            // prepare loginModel, so the screen's InitialAction applies it later.
            val action = event.action
            when (action.item) {
                NavigationItems.LOGIN_BEGIN -> {
                    // With BEGIN stored, the next InitialAction runs the full begin flow instead
                    // of re-emitting a state.
                    loginModel.loginDomainState = LoginDomainState.BEGIN
                }

                NavigationItems.LOGIN_SELECT_CREDENTIAL                -> {

                    // Remembered for the guest-mode back paths, which all navigate the brain to
                    // this item.
                    loginModel.backToAfterGuestSign = action.backTo

                    // With PIN-only login the link-code state is emitted at once and the method
                    // returns before the model assignment below.
                    if(AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState(null)
                        return
                    }

                    // Picks the first credentials screen by device. A TV box with QR login gets
                    // the type selection, a TV box without it gets the username/password form, and
                    // every other device gets that form with an optional phone tab.
                    loginModel.loginDomainState = if (coreSystemProvider.isDeviceTVBox) {
                        if (AppConfigProvider.config.getIsLoginByQREnabled()) {
                            // isThemeSelectNeed returns false, so the first operand is always
                            // false and the back button follows the guest-mode flag alone.
                            val showFooterButton =
                                (loginSystemProvider.isNoraGo && isThemeSelectNeed()) || AppConfigProvider.config.isGuestMode
                            LoginDomainState.CredentialsTypeSelection(
                                showBackButton = showFooterButton,
                                isInAppEnable = isInAppOrSignUpRegistrationOn(),
                                socialLoginDto = SocialLoginDto(
                                    repository.facebookAppId,
                                    repository.facebookClientToken,
                                    repository.getIsFacebookLoginAllowed(),
                                    loginModel.isNeedLogOutFacebook
                                ),
                                infoMessage = null,
                            )
                        } else {
                            // Here isDeviceTVBox is true, so with isThemeSelectNeed false the flag
                            // is true when isNoraGo or guest mode is set. For example, both off
                            // gives (true && true && true && true).not() = false, so no back
                            // button.
                            val showFooterButton =
                                (coreSystemProvider.isDeviceTVBox && !loginSystemProvider.isNoraGo && !isThemeSelectNeed() && !AppConfigProvider.config.isGuestMode)
                                    .not()
                            // The first argument is the error block, left null because no login
                            // has failed yet.
                            LoginDomainState.CredentialUsPsw(
                                null,
                                isResetPasswordAvailable = repository.getIsResetPasswordAllowed(),
                                showBackButton = showFooterButton,
                                isInAppEnable = isInAppOrSignUpRegistrationOn(),
                                socialLoginDto = formSocialDTO()
                            )
                        }
                    } else {
                        // The phone tab appears only when the config enables phone login. It
                        // starts with the dial prefix of the stored country ISO and no block time.
                        val loginByPhoneState = if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) {
                            val prefix = IsoUtils.getPhonePrefix(repository.getCountryIso())
                            CredentialUsPswSubState.Phone(prefix, null)
                        } else null

                        // Off a TV box the first operand is false, so the conjunction is false and
                        // .not() makes showFooterButton true in this branch.
                        val showFooterButton =
                            (coreSystemProvider.isDeviceTVBox && !loginSystemProvider.isNoraGo && !isThemeSelectNeed() && !AppConfigProvider.config.isGuestMode)
                                .not()
                        LoginDomainState.CredentialUsPsw(
                            null,
                            isResetPasswordAvailable = repository.getIsResetPasswordAllowed(),
                            showBackButton = showFooterButton,
                            isInAppEnable = isInAppOrSignUpRegistrationOn(),
                            socialLoginDto = formSocialDTO(),
                            credentialUsPswSubState = loginByPhoneState
                        )

                    }
                }

                // Unlike the other items, this one emits the link-code state immediately instead
                // of only preparing the model.
                NavigationItems.LOGIN_CHANGE_PIN                       -> {
                    setupCredentialLinkCodeState()
                }

                NavigationItems.LOGIN_CHANGE_PID                       -> {
                    // Stored so that back from the provider screen in guest mode returns to the
                    // screen the user came from.
                    loginModel.backToAfterGuestSign = action.backTo

                    // With isThemeSelectNeed false, the back button is shown only when isNoraGo
                    // and guest mode are both set.
                    loginModel.loginDomainState = LoginDomainState.PROVIDER(
                        null,
                        showBackButton = loginSystemProvider.isNoraGo && (isThemeSelectNeed() || AppConfigProvider.config.isGuestMode)
                    )
                }
                else                                                   -> {}
            }
        }
    }

    // Repeats the phone login while the server answers with HTTP 202, then applies the final state.
    suspend fun loginViaPhoneNumber(phoneNumber: String, smsCode: String?, id: String?, state: LoginDomainState) {
        // The request state is emitted before the parameter check below, so the screen shows
        // progress even when the method returns early.
        applyState(loginModel.changeStateToRequest())

        // The wait before each attempt is repetition × 1000 ms, so the first attempt waits 1 s.
        val repetitionDelay: Long = 1 * 1000
        var repetition: Long = 1
        var repetitionStep: Long = 2
        val repetitionStepDelta: Double = 0.936

        // Both the SMS code and the session id from initLoginViaPhoneNumber are needed for the
        // phone login call.
        if (smsCode == null || id == null) return

        while (true) {
            // The delay comes before the request, so even the first attempt waits.
            delay(repetition * repetitionDelay)

            // Exceptions from doLogin or from the features request are caught and become an error
            // result, so they go through the same status handling as server errors.
            val result: DataResult<LoginNetResult> = try {
                val loginResult = doLogin(
                    null, null, null, null, null, null,
                    isGuestMode = false,
                    isLoginByPhone = true,
                    loginByPhoneData = LoginByPhoneData(smsCode, id)
                )

                // Feature data is loaded only after a successful login; its status is what reveals
                // a geo-blocked address.
                val featuresResult = if (loginResult.requestStatus == RequestStatus.SUCCESS) {
                    setupIsFeaturesData()
                } else {
                    null
                }

                // A geo-block reported by the features request overrides a successful login,
                // keeping the login data but carrying the server code of the features error.
                if (featuresResult != null && checkIsWG0062(featuresResult.requestStatus)) {
                    DataResult.error(
                        data = loginResult.data,
                        receivedServerErrorCode = (featuresResult.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                        internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK
                    )
                } else {
                    loginResult
                }
            } catch (e: Exception) {
                // The exception message becomes the error message; with no receivedHTTPErrorCode
                // set, it ends the loop through the non-202 branch.
                DataResult.error(e.message, null, exception = e)
            }

            // Only HTTP 202 keeps the loop going among errors; any other error ends it with a
            // state or an error action.
            val requestStatus = result.requestStatus
            when (requestStatus) {
                is RequestStatus.ERROR -> {
                    if (requestStatus.receivedHTTPErrorCode == "202") {
                        // On 202 the step is scaled by 0.936 and cut to a whole Long before it
                        // multiplies repetition, which sets the next delay.
                        repetitionStep = (repetitionStep * repetitionStepDelta).toLong()
                        repetition *= repetitionStep
                    } else {
                        // These errors keep the user on the code screen with an error block
                        // instead of leaving the phone flow.
                        val internalError = requestStatus.internalError
                        when (internalError) {
                            InternalErrorResult.SERIAL_NUMBER_AND_MAC_ADDRESS_ARE_REQUIRED,
                            InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                            InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
                            InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
                            InternalErrorResult.INVALID_VERIFICATION_CODE -> {
                                // The original state goes into the verify state so that back
                                // returns to the login or registration form the user started from.
                                applyState(
                                    LoginDomainState.VerifySmsCode(
                                        phoneNumber,
                                        id,
                                        (if (requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED ||
                                            requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED) 5 * 60 * 1000L else null),
                                        LoginStateErrorBlock(
                                            requestStatus.receivedServerErrorCode,
                                            requestStatus.message,
                                            false,
                                            null,
                                            requestStatus.internalError,
                                            spamBlockTimeStart = null,
                                            serialNumber = coreSystemProvider.getSerial()
                                        ),
                                        null,
                                        state
                                    ))
                            }
                            else -> {
                                // Other errors go through the general login error mapping with no
                                // credentials, so its retry branches re-run loginDefault without
                                // them.
                                processError(result, requestStatus, null, null, null, null, null, null)
                            }
                        }
                        // Any non-202 error ends the polling here.
                        return
                    }
                }

                is RequestStatus.SUCCESS -> {
                    AppConfigProvider.getConfig()
                    SPlog.d(TAG, "login success")

                    // The token callback sends the token in its own coroutine, so login goes on
                    // without waiting for it.
                    getPushToken()
                    // The success state is written to the model without being emitted; subscribers
                    // next see what processToa or processProfiles applies.
                    loginModel.loginDomainState = LoginDomainState.SUCCESS(coreSystemProvider.isNPAWEnable())
                    loginModel.changeStateToRequest()
                    val data = result.data
                    // Terms are shown only on a normal login; a re-login skips them and goes
                    // straight to profiles.
                    if (data?.isToa == true && !loginModel.isReLogin) {
                        processToa()
                        return
                    }

                    // The fingerprint manager is connected only when the config request succeeds,
                    // and profile handling runs either way.
                    getFingerPrintConfig()
                    processProfiles()
                    return
                }

                else -> {
                    // any other status: try again
                }
            }
        }
    }

    /**
     * Starts a phone login by asking the server to send an SMS code. Success moves to the code
     * screen with the session id, while listed errors keep the user on the phone form with an
     * error block and a countdown.
     */
    internal suspend fun initLoginViaPhoneNumber(phoneNumber: String, loginDomainState: LoginDomainState) {
        applyState(loginModel.changeStateToRequest())
        // The platform comes from the app config; the phone number is sent as typed.
        val result = repository.initLoginViaPhoneNumber(AppConfigProvider.getConfig().platform, phoneNumber)
        val requestStatus = result.requestStatus
        when (requestStatus) {
            is RequestStatus.ERROR -> {
                when (requestStatus.internalError) {
                    // These errors are shown on the phone form; all others go to the brain as an
                    // error action.
                    InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                    InternalErrorResult.PHONE_NUMBER_NOT_VALID,
                    InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS,
                    InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> {
                        // Exhausted attempts block for 5 minutes, otherwise the server tells the remaining time
                        val remainSpamBlockInMillis = if (requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED
                            || requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED
                        ) {
                            // 300000 ms is 5 × 60 × 1000, the five minutes also used in
                            // loginViaPhoneNumber.
                            300000L
                        } else result.data?.remainsSeconds?.let { (it * 1000).toLong() }
                        // A server remainsSeconds is turned into milliseconds, e.g. 42 → 42000,
                        // and stays null when absent, meaning no countdown. The positional
                        // arguments are the server code, the message, false, the block time, the
                        // internal error, a null block start, then account number and serial.
                        val block = LoginStateErrorBlock(
                            requestStatus.receivedServerErrorCode, requestStatus.message, false,
                            remainSpamBlockInMillis, requestStatus.internalError, null, getAccountNumber(), coreSystemProvider.getSerial()
                        )
                        // Rebuilds the form the request came from. A registration form stays a
                        // registration form on its phone tab, and every other state becomes the
                        // phone tab of the login form.
                        val newState = when (loginDomainState) {
                            is LoginDomainState.CredentialUsPsw -> {
                                // The back-button expression matches setupCredentialUswPswState:
                                // shown off a TV box, or with isNoraGo, theme select or guest
                                // mode.
                                LoginDomainState.CredentialUsPsw(
                                    block, repository.getIsResetPasswordAllowed(), !coreSystemProvider.isDeviceTVBox
                                            || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.getConfig().isGuestMode,
                                    isInAppOrSignUpRegistrationOn(), formSocialDTO(),
                                    CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), remainSpamBlockInMillis)
                                )
                            }

                            is LoginDomainState.InAppRegistrationState -> {
                                // Creating step with the error block, no subscriber or info
                                // message, and the phone sub-state with fresh prefix and the same
                                // block time.
                                LoginDomainState.InAppRegistrationState(InAppState.Creating, block, null, null,
                                    InAppRegistrationSubState.Phone(
                                        null,
                                        IsoUtils.getPhonePrefix(repository.getCountryIso()),
                                        remainSpamBlockInMillis,
                                        null
                                    )
                                )
                            }

                            else -> {
                                LoginDomainState.CredentialUsPsw(
                                    block, repository.getIsResetPasswordAllowed(), !coreSystemProvider.isDeviceTVBox
                                            || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.getConfig().isGuestMode,
                                    isInAppOrSignUpRegistrationOn(), formSocialDTO(),
                                    CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), remainSpamBlockInMillis)
                                )
                            }
                        }
                        // Leaving the request state here restores the form with the number field
                        // reset to its prefix.
                        applyState(newState)
                    }

                    else -> {
                        // Unlisted errors become a brain ErrorAction with no announcements.
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }

            is RequestStatus.SUCCESS -> {
                // The server id is kept in the verify state and is needed later to log in with the
                // code or to request a new one.
                applyState(LoginDomainState.VerifySmsCode(phoneNumber, result.data?.id, null, null, null, loginDomainState))
            }

            else -> {}
        }
    }

    /**
     * Asks the server to send a new SMS code for an existing phone session. Success returns to the
     * code screen without a countdown; listed errors keep the code screen with an error block and
     * the block time.
     */
    internal suspend fun requestNewCodeForLoginViaPhoneNumber(
        phoneNumber: String,
        id: String?,
        state: LoginDomainState
    ) {
        applyState(loginModel.changeStateToRequest())
        // Without a session id nothing is requested, and the request state applied just above
        // stays in place.
        if (id == null) return
        val result = repository.requestNewCodeForPhoneNumberLogin(
            AppConfigProvider.getConfig().platform, id
        )
        val requestStatus = result.requestStatus
        when (requestStatus) {
            is RequestStatus.ERROR -> {
                when (requestStatus.internalError) {
                    InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                    InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
                    InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS,
                    InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                    InternalErrorResult.NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> {
                        // Exhausted attempts block for 5 minutes, otherwise the server tells the remaining time
                        val remainSpamBlockInMillis = if (requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED
                            || requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED
                        ) {
                            300000L
                        } else result.data?.remainsSeconds?.let { (it * 1000).toLong() }
                        // Unlike initLoginViaPhoneNumber, the block time is not put in the error
                        // block; it travels in VerifySmsCode's own field.
                        val block = LoginStateErrorBlock(
                            requestStatus.receivedServerErrorCode, requestStatus.message, false,
                            null, requestStatus.internalError,
                            spamBlockTimeStart = null,
                            serialNumber = coreSystemProvider.getSerial()
                        )
                        // The original form state is passed through again so back still leads to
                        // it.
                        applyState(LoginDomainState.VerifySmsCode(phoneNumber, id, remainSpamBlockInMillis, block, null, state))
                    }

                    else -> {
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }

            is RequestStatus.SUCCESS -> {
                // A new code clears any earlier error and countdown on the code screen.
                applyState(LoginDomainState.VerifySmsCode(phoneNumber, id, null, null, null, state))
            }

            else -> {}
        }
    }

    /**
     * Chooses the first credentials screen: the type selection on a TV box with QR login enabled,
     * otherwise the username/password form.
     */
    internal suspend fun chooseStateSelectCredsOrUsrPsw() {
        if (coreSystemProvider.isDeviceTVBox) {
            // Read from the config on each call, so a QR login switched off by retrieveQrCode
            // takes effect on the next choice.
            val isLoginByQrCodeEnabled = AppConfigProvider.getConfig().getIsLoginByQREnabled()
            if (isLoginByQrCodeEnabled) {
                setupSelectCredentialsTypeState()
            } else {
                setupCredentialUswPswState()
            }
        } else {
            setupCredentialUswPswState()
        }
    }

    /**
     * Shows a client-side validation message on the current screen. Only the provider,
     * username/password and link-code screens react; any other state drops the message.
     */
    internal suspend fun setupValidationErrorState(validationErrorMessage: String?) {
        val currentState = loginModel.loginDomainState
        // No server code or internal error, just the message plus the account number and serial
        // that every error block carries.
        val errorBlock = LoginStateErrorBlock(
            null, validationErrorMessage, false, null, null, null,
            getAccountNumber(), coreSystemProvider.getSerial()
        )
        when (currentState) {
            is LoginDomainState.PROVIDER -> {
                // On the provider screen a validation error also resets the redirect and wipes the
                // stored pid and login data, so the next attempt starts from defaults.
                repository.resetRedirect()
                repository.clearStoredPid()
                repository.clearLoginStoredData()
                setupProviderState(errorBlock)
            }

            is LoginDomainState.CredentialUsPsw -> {
                // The sub-state is passed on, but setupCredentialUswPswState rebuilds a phone
                // sub-state, so only the email tab carries over unchanged.
                setupCredentialUswPswState(
                    errorBlock,
                    currentState.credentialUsPswSubState
                )
            }

            is LoginDomainState.CredentialLink -> {
                setupCredentialLinkCodeState(errorBlock)
            }

            else -> {}
        }
    }

    /**
     * Called when a spam-block countdown ends. It shows the same screen again without its error
     * block, keeping the data the state carries, such as the security-code credentials or the
     * registration subscriber. Other states are left as they are.
     */
    internal suspend fun finishSpamBlock() {
        val currentState = loginModel.loginDomainState
        when (currentState) {
            is LoginDomainState.CredentialLink -> {
                setupCredentialLinkCodeState()
            }

            is LoginDomainState.CredentialUsPsw -> {
                setupCredentialUswPswState(null, currentState.credentialUsPswSubState)
            }

            is LoginDomainState.PROVIDER -> {
                setupProviderState()
            }

            is LoginDomainState.SecurityCode -> {
                // Re-emits the security-code screen with the same credentials, so a later code
                // submission still has them.
                setupSecurityCodeState(
                    pid = currentState.pid,
                    userName = currentState.userName,
                    password = currentState.psw,
                    linkCode = currentState.linkCode,
                    accessToken = currentState.accessToken
                )
            }

            is LoginDomainState.InAppRegistrationState -> {
                // formInAppVerifyState keeps the verify data and the subscriber stays, while the
                // error block, info message and sub-state are dropped.
                val initState = LoginDomainState.InAppRegistrationState(
                    formInAppVerifyState(currentState), null, getSubscriberValue(currentState), null, null
                )
                applyState(initState)
            }

            else -> {}
        }
    }

    /**
     * Decides the first login step. It emits BEGIN, may ask for a provider, and otherwise always
     * ends in loginDefault, which uses stored device data and any stored pid.
     */
    suspend fun setupBeginState() {
        applyState(LoginDomainState.BEGIN)

        // With a null argument this reads the stored pid only when isNoraGo is set; otherwise the
        // result is null.
        val actualPid = handleActualPid(null)
        // isThemeSelectNeed returns false, so the theme screen is never shown from here.
        if (isThemeSelectNeed() && !loginModel.isThemeSelected) {
            setupThemeState()
            return
        }

        // isNoraGo without a stored pid: an auto-login launcher logs in straight away, and any
        // other device asks for the provider first.
        if (loginSystemProvider.isNoraGo && actualPid == null) {
            if (coreSystemProvider.isAutoLogin() && coreSystemProvider.isLauncher()) {
                loginDefault()
            } else {
                setupProviderState()
            }
            return
        }
        // && binds tighter than ||, so this reads (not auto-login and pid stored) or re-login.
        // Without isNoraGo the pid is null here, so only a re-login takes this path.
        if (!coreSystemProvider.isAutoLogin() && actualPid != null || loginModel.isReLogin) {
            loginDefault()
            return
        }

        // Without isNoraGo and without a pid, features and social data are loaded before the
        // login; loginDefault loads them again after a successful login.
        if (!isNoraGo() && actualPid == null) {
            setupIsFeaturesData()
        }
        // Every path that reaches this point logs in with stored device data only.
        loginDefault()
    }

    /**
     * Builds the credentials-type selection without a QR code; retrieveQrCode later emits the same
     * state with the code filled in.
     */
    private suspend fun setupSelectCredentialsTypeState() {
        // The back button also shows on first launch and in guest mode, not only when the
        // provider flag is set.
        val showBackButton = (isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode)
        // The selection screen offers registration by the same rule as the other credentials
        // screens.
        val isRegistrationOn = isInAppOrSignUpRegistrationOn()
        val isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed()
        val facebookAppId = repository.facebookAppId
        val facebookClientToken = repository.facebookClientToken
        val isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
        val socialDTO = SocialLoginDto(facebookAppId, facebookClientToken, isFacebookLoginAllowed, isNeedLogOutFacebook)
        // Named arguments leave the QR data at its default, and infoMessage is null so no banner
        // shows.
        applyState(LoginDomainState.CredentialsTypeSelection(showBackButton = showBackButton, isInAppEnable = isRegistrationOn, socialLoginDto = socialDTO, infoMessage = null))
    }

    /**
     * Emits the username/password form. The phone tab exists only when the config enables phone
     * login, and a phone tab always starts fresh with the country prefix and no block time.
     */
    private suspend fun setupCredentialUswPswState(errorBlock: LoginStateErrorBlock? = null, subState: CredentialUsPswSubState? = null) {
        // A null subState defaults to the phone tab; an email sub-state passes through unchanged.
        var actualUswPswState: CredentialUsPswSubState? = if (AppConfigProvider.config.isLoginByPhoneEnabled) {
            subState ?: CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null)
        } else {
            null
        }

        // A phone sub-state always restarts with the prefix of the current country
        if (actualUswPswState is CredentialUsPswSubState.Phone) {
            // Any block time or number in the incoming phone sub-state is dropped here.
            actualUswPswState = CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null)
        }

        // The back button is hidden only on a TV box without isNoraGo, theme select or guest mode.
        applyState(
            LoginDomainState.CredentialUsPsw(
                errorBlock,
                isResetPasswordAvailable = repository.getIsResetPasswordAllowed(),
                showBackButton = !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                isInAppEnable = isInAppOrSignUpRegistrationOn(),
                socialLoginDto = formSocialDTO(),
                actualUswPswState
            )
        )
    }

    /**
     * Emits the link-code screen. Its back button is hidden only when PIN-only login is set and
     * neither isNoraGo nor guest mode is on.
     */
    private suspend fun setupCredentialLinkCodeState(errorBlock: LoginStateErrorBlock? = null) {
        applyState(
            LoginDomainState.CredentialLink(
                errorBlock,
                isBackButtonEnable = !AppConfigProvider.config.isOnlyPinLoginAvailable || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
            )
        )
    }

    /**
     * Shown only when there are two or more profiles and this is not a re-login (see
     * processProfiles).
     */
    private suspend fun setupChooseProfileState(profiles: List<Profile>) {
        applyState(
            LoginDomainState.ChooseProfile(profiles)
        )
    }

    /**
     * The credentials are stored in the state so that SendSecurityCodeAction can send them again
     * together with the code.
     */
    private suspend fun setupSecurityCodeState(
        errorBlock: LoginStateErrorBlock? = null,
        pid: String? = null,
        password: String? = null,
        userName: String? = null,
        linkCode: String? = null,
        accessToken: String? = null
    ) {
        applyState(
            LoginDomainState.SecurityCode(
                loginStateErrorBlock = errorBlock,
                pid = pid,
                psw = password,
                userName = userName,
                accessToken = accessToken,
                linkCode = linkCode
            )
        )
    }

    internal suspend fun setupBeginInAppState(previousSubscriber: Subscriber?, errorBlock: LoginStateErrorBlock?, subState: InAppRegistrationSubState?) {
        // Without a sub-state the request state is shown first, briefly, before the form below
        // replaces it.
        subState ?: run { applyState(loginModel.changeStateToRequest()) }
        // The phone tab requires phone login in the config; a given email sub-state passes
        // through.
        var actualSubState: InAppRegistrationSubState? = if (AppConfigProvider.config.isLoginByPhoneEnabled) {
            subState ?: InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null)
        } else {
            null
        }

        // A phone sub-state always restarts with the prefix of the current country
        if (actualSubState is InAppRegistrationSubState.Phone) {
            // A phone sub-state is rebuilt, so an entered number or block time from the caller is
            // dropped.
            actualSubState = InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null)
        }

        // Starts in the Creating step with no info message; the previous subscriber refills the
        // form after a field error.
        applyState(
            LoginDomainState.InAppRegistrationState(
                InAppState.Creating,
                errorBlock,
                previousSubscriber,
                null,
                actualSubState
            )
        )
    }

    /**
     * Carries the terms announcement loaded by processToa; accepting it continues in doAcceptToa.
     */
    private suspend fun setupToaState(toaAnnouncement: LoginAnnouncement?) {
        applyState(LoginDomainState.TOA(toaAnnouncement))
    }

    internal suspend fun doAcceptToa() {
        // A second coroutine is launched, so this suspend call returns before the acceptance
        // request completes.
        defaultScope.launch {
            applyState(loginModel.changeStateToRequest())
            // A thrown exception becomes an error result and takes the error path below.
            val resultRequest =
                try {
                    repository.acceptTOA()
                } catch (e: Exception) {
                    DataResult.error(e.message, null, e)
                }
            // After acceptance the flow goes on to profiles, just like a login without terms.
            when (val status = resultRequest.requestStatus) {
                is RequestStatus.SUCCESS -> processProfiles()
                is RequestStatus.ERROR -> handleErrorStatus(status, resultRequest, null)
            }
        }
    }

    /**
     * Shown when the account has no profile; after creation, processProfiles activates the new
     * one.
     */
    internal suspend fun setupCreateProfileState() {
        applyState(LoginDomainState.CreateProfile)
    }

    private suspend fun setupProviderState(errorBlock: LoginStateErrorBlock? = null) {
        // With isThemeSelectNeed returning false, the provider screen is shown without a back
        // button from here.
        val showBackButton = (loginSystemProvider.isNoraGo && isThemeSelectNeed())
        applyState(LoginDomainState.PROVIDER(errorBlock, showBackButton))
    }

    private suspend fun setupThemeState() {
        // Clearing the flag makes setupBeginState show the theme screen again next time, if
        // isThemeSelectNeed allows it.
        loginModel.isThemeSelected = false
        applyState(LoginDomainState.ThemeSelect)
    }

    // Moves the login flow one step back from the current login state
    suspend fun onBackToPreviousState() {
        // Every branch below is chosen by the type of the current model state, not by a navigation
        // history.
        val currentLoginDomainState = loginModel.loginDomainState
        SPlog.d(TAG, "back from $currentLoginDomainState ${repository.getIsRegisterAllowed()}")
        // Provider screen: guest mode returns to the screen saved in backToAfterGuestSign;
        // otherwise the same state is emitted again because nothing precedes it.
        if (currentLoginDomainState is LoginDomainState.PROVIDER) {
            if (AppConfigProvider.config.isGuestMode) {
                // The same NavigateAction to backToAfterGuestSign is sent in every guest-mode
                // branch of this method.
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                if (isThemeSelectNeed()) {
                    setupThemeState()
                    return
                }
                applyState(currentLoginDomainState)
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialsTypeSelection || currentLoginDomainState is LoginDomainState.LoginByQR) {
            if (AppConfigProvider.config.isGuestMode) {
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                // With isNoraGo, back from the selection clears the redirect and asks for the
                // provider again.
                if (loginSystemProvider.isNoraGo) {
                    repository.resetRedirect()
                    setupProviderState(null)
                } else if (isThemeSelectNeed()) {
                    setupThemeState()
                    return
                } else {
                    applyState(currentLoginDomainState)
                }
            }
        } else if (currentLoginDomainState is LoginDomainState.InAppRegistrationState) {
            val oldState = currentLoginDomainState
            // From the verify step, back returns to the creating step with the same subscriber and
            // sub-state; from creating, it returns to the login form.
            if (oldState.inAppState is InAppState.Verify) {
                applyState(
                    LoginDomainState.InAppRegistrationState(
                        InAppState.Creating,
                        null,
                        oldState.subscriber,
                        null,
                        oldState.inAppRegistrationSubState,
                    )
                )
            } else {
                // The email tab carries over from registration to login; any other registration
                // sub-state gives the default tab.
                setupCredentialUswPswState(subState = if (oldState.inAppRegistrationSubState == InAppRegistrationSubState.Email) CredentialUsPswSubState.Email else null)
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialUsPsw) {
            // On a TV box the username/password form steps back to the type selection when QR
            // login is on; otherwise guest mode leaves login, and the rest mirrors the provider
            // and selection branches.
            if (coreSystemProvider.isDeviceTVBox) {
                if (AppConfigProvider.config.getIsLoginByQREnabled()) {
                    setupSelectCredentialsTypeState()
                } else if (AppConfigProvider.config.isGuestMode) {
                    masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                    return
                } else {
                    if (loginSystemProvider.isNoraGo) {
                        repository.resetRedirect()
                        setupProviderState(null)
                    } else if (isThemeSelectNeed()) {
                        setupThemeState()
                    } else {
                        applyState(currentLoginDomainState)
                    }
                }
            } else if (AppConfigProvider.config.isGuestMode) {
                masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                return
            } else {
                if (loginSystemProvider.isNoraGo) {
                    repository.resetRedirect()
                    setupProviderState(null)
                } else if (isThemeSelectNeed()) {
                    setupThemeState()
                } else {
                    applyState(currentLoginDomainState)
                }
            }
        } else if (currentLoginDomainState is LoginDomainState.CredentialLink) {
            // With PIN-only login and no guest mode nothing is emitted, so the link-code screen
            // stays as it is.
            if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                if (isThemeSelectNeed()) {
                    setupThemeState()
                } else if (AppConfigProvider.config.isGuestMode) {
                    masterBrain.onAction(BrainAction.NavigateAction(null, loginModel.backToAfterGuestSign, loginModel.backToAfterGuestSign.getFeatureGlobalItem(), null, false))
                    return
                }
            } else {
                // Without PIN-only login, back from the link-code screen leads to the first
                // credentials screen.
                chooseStateSelectCredsOrUsrPsw()
            }
        } else if (currentLoginDomainState is LoginDomainState.SecurityCode) {
            // Back from the security code drops the stored credentials and returns to the screen
            // that asks for them.
            if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                setupCredentialLinkCodeState()
            } else {
                chooseStateSelectCredsOrUsrPsw()
            }
        } else if (currentLoginDomainState is LoginDomainState.ForgotPassword) {
            // Forgot-password goes back one step: Verify to Begin keeping the email with the block
            // start reset to 0, ChangePassword to Verify keeping its data, and Begin to the login
            // form on the email tab when phone login is enabled.
            when (val passwordState = currentLoginDomainState.passwordState) {
                is ForgotPasswordState.Verify -> applyState(
                    LoginDomainState.ForgotPassword(
                        null,
                        ForgotPasswordState.Begin(
                            passwordState.email,
                            null,
                            null,
                            0L
                        ),
                        null
                    )
                )
                is ForgotPasswordState.ChangePassword -> applyState(
                    LoginDomainState.ForgotPassword(
                        null,
                        ForgotPasswordState.Verify(
                            passwordState.email,
                            passwordState.registerData,
                            passwordState.remainsSeconds,
                            passwordState.spamTimeStart
                        ),
                        null
                    )
                )
                else -> applyState(
                    LoginDomainState.CredentialUsPsw(
                        null,
                        repository.getIsResetPasswordAllowed(),
                        !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                        isInAppOrSignUpRegistrationOn(),
                        formSocialDTO(),
                        if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Email else null
                    )
                )
            }
        } else if (currentLoginDomainState is LoginDomainState.CreateProfile) {
            // Back from profile creation reloads the profile list, which may activate or offer a
            // profile instead of showing the creation screen again.
            processProfiles()
            return
        } else if (currentLoginDomainState is LoginDomainState.VerifySmsCode) {
            // The code screen returns to the form the phone flow started from, with a fresh phone
            // tab.
            val stateVerify = currentLoginDomainState
            // When the saved origin is itself a code screen, its own origin is looked at one level
            // deeper.
            when (val state = stateVerify.state) {
                is LoginDomainState.CredentialUsPsw ->
                    applyState(
                        LoginDomainState.CredentialUsPsw(
                            null,
                            repository.getIsResetPasswordAllowed(),
                            !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                            isInAppOrSignUpRegistrationOn(),
                            formSocialDTO(),
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                        )
                    )
                is LoginDomainState.InAppRegistrationState ->
                    applyState(
                        LoginDomainState.InAppRegistrationState(
                            InAppState.Creating,
                            null,
                            null,
                            null,
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null) else null
                        )
                    )
                is LoginDomainState.VerifySmsCode -> {
                    when (val subState = state.state) {
                        is LoginDomainState.CredentialUsPsw ->
                            applyState(
                                LoginDomainState.CredentialUsPsw(
                                    null,
                                    repository.getIsResetPasswordAllowed(),
                                    !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                                    isInAppOrSignUpRegistrationOn(),
                                    formSocialDTO(),
                                    if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                                )
                            )
                        is LoginDomainState.InAppRegistrationState -> applyState(
                            LoginDomainState.InAppRegistrationState(
                                InAppState.Creating,
                                null,
                                null,
                                null,
                                if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) InAppRegistrationSubState.Phone(null, IsoUtils.getPhonePrefix(repository.getCountryIso()), null, null) else null
                            )
                        )
                        else ->
                            applyState(
                                LoginDomainState.CredentialUsPsw(
                                    null,
                                    repository.getIsResetPasswordAllowed(),
                                    !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                                    isInAppOrSignUpRegistrationOn(),
                                    formSocialDTO(),
                                    if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                                )
                            )
                    }
                }
                else ->
                    applyState(
                        LoginDomainState.CredentialUsPsw(
                            null,
                            repository.getIsResetPasswordAllowed(),
                            !coreSystemProvider.isDeviceTVBox || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.config.isGuestMode,
                            isInAppOrSignUpRegistrationOn(),
                            formSocialDTO(),
                            if (AppConfigProvider.config.getIsLoginByPhoneEnabled()) CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), null) else null,
                        )
                    )
            }
        } else {
            // Any other state, including BEGIN, REQUEST and SUCCESS, is emitted again unchanged.
            applyState(currentLoginDomainState)
        }
    }

    /**
     * Collects the social-login settings from the repository plus the logout flag from the model,
     * for the credentials states.
     */
    private fun formSocialDTO(): SocialLoginDto {
        val isSocialLoginAllowed = repository.getIsFacebookLoginAllowed()
        val facebookAppId = repository.facebookAppId
        val clientToken = repository.facebookClientToken
        val isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook

        return SocialLoginDto(facebookAppId, clientToken, isSocialLoginAllowed, isNeedLogOutFacebook)
    }

    /**
     * Runs a login with whatever credentials are given (all null means stored device data only)
     * and routes the result. Success leads to the terms or to profiles; errors go to processError,
     * which may call this method again with the same arguments.
     */
    suspend fun loginDefault(
        pid: String? = null,
        userName: String? = null,
        password: String? = null,
        linkCode: String? = null,
        securityCode: String? = null,
        accessToken: String? = null,
        isGuestMode: Boolean = false,
    ) {

        // With isNoraGo a given pid is saved and a null one is replaced by the stored pid.
        val handledPid: String? = handleActualPid(pid)
        // The same reset happens in startQRScanningAwaiting before its login.
        repository.setLastSessionRefreshingTime(0)
        // Marks the theme as chosen, so a later setupBeginState does not return to the theme
        // screen.
        loginModel.isThemeSelected = true
        // The REQUEST-type previous state is what getPreviousLoginDomainState later reads, for
        // example when a BAD_CREDENTIALS error picks the screen to return to.
        applyState(loginModel.changeStateToRequest())

        var dataResult: DataResult<LoginNetResult>

        try {
            dataResult = doLogin(handledPid, userName, password, linkCode, securityCode, accessToken, isGuestMode)
            // Features and social data are loaded only after a successful login; their status is
            // checked for a geo-blocked address.
            if (dataResult.requestStatus == RequestStatus.SUCCESS) {
                val featuresResult = setupIsFeaturesData()
                // A geo-blocked features request turns the successful login into an error
                if (checkIsWG0062(featuresResult.requestStatus)) {
                    // The login data is kept, but the geo-block error replaces the success, so
                    // processError's default branch reports it to the brain.
                    dataResult = DataResult.error(
                        data = dataResult.data,
                        internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK,
                        receivedServerErrorCode = (featuresResult.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including the one thrown when a successful response has no login
            // data, becomes an error result carrying its message.
            dataResult = DataResult.error(e.message, null, exception = e)
        }

        when (dataResult.requestStatus) {
            is RequestStatus.SUCCESS -> {
                SPlog.d(TAG, "login success")
                // The push token is requested asynchronously, and the result is sent in its own
                // coroutine.
                getPushToken()
                // Written to the model without emitting; the next emitted state comes from the
                // terms or profile step.
                loginModel.loginDomainState = LoginDomainState.SUCCESS(coreSystemProvider.isNPAWEnable())
                loginModel.changeStateToRequest()

                // Terms from the server are shown only on a normal login, never on a re-login.
                if (dataResult.data?.isToa == true && !loginModel.isReLogin) {
                    processToa()
                } else {
                    getFingerPrintConfig()
                    processProfiles()
                }
            }

            is RequestStatus.ERROR -> {
                // handledPid, not the raw pid, is passed on, so retries inside processError reuse
                // the stored provider id.
                processError(
                    loginResult = dataResult,
                    requestStatus = dataResult.requestStatus,
                    validPid = handledPid,
                    userName = userName,
                    password = password,
                    linkCode = linkCode,
                    securityCode = securityCode,
                    accessToken = accessToken,
                )
            }

            else -> {}
        }
    }

    /**
     * Connects the fingerprint manager with the server config; a failed request leaves it
     * unconnected and the login goes on.
     */
    private suspend fun getFingerPrintConfig() {
        val configResult = repository.getFingerPrintConfig()
        if (configResult.requestStatus == RequestStatus.SUCCESS) {
            fingerPrintManager.connectNats(configResult.data)
        }
    }

    // Maps a failed login result onto the next login state or error action.
    private suspend fun processError(
        loginResult: DataResult<LoginNetResult>,
        requestStatus: RequestStatus.ERROR,
        validPid: String?,
        userName: String?,
        password: String?,
        linkCode: String?,
        securityCode: String?,
        accessToken: String?
    ) {
        // Maps the internal error of a failed login. Some branches retry loginDefault with the
        // same credentials, others show a screen with an error block, and the default sends an
        // ErrorAction with the announcements to the brain.
        when (requestStatus.internalError) {
            InternalErrorResult.GUEST_DISABLED -> {
                // Guest mode is turned off in the repository before the retry, so the retried
                // login is a normal device login.
                repository.setGuestModeEnable(false)
                loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isGuestMode = false)
                return
            }
            InternalErrorResult.BAD_CREDENTIALS -> {
                // The screen to return to is the one before the request state, read through
                // getPreviousLoginDomainState.
                when (val state = loginModel.getPreviousLoginDomainState()) {
                    LoginDomainState.BEGIN -> {
                        if (isFirstAppLaunch()) {
                            LoginDomainState.ThemeSelect
                        } else {
                            // getPID uses orEmpty and never returns null, so this is true when no
                            // pid is stored and the app config's isNoraGo is set; here isNoraGo
                            // comes from the config, not from loginSystemProvider.
                            if ((getPID() == null || getPID().isNullOrEmpty()) && AppConfigProvider.config.isNoraGo) {
                                setupProviderState()
                            } else if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                                setupCredentialLinkCodeState()
                            } else {
                                chooseStateSelectCredsOrUsrPsw()
                            }
                        }
                    }

                    is LoginDomainState.REDIRECTING -> {
                        // After a redirect the user is asked for credentials on the first
                        // credentials screen.
                        chooseStateSelectCredsOrUsrPsw()
                    }

                    is LoginDomainState.CredentialLink -> {
                        state.let {
                            // The error block is set on the existing state object, and that same
                            // instance is emitted again. The scan hint shows only on auto-login
                            // devices at first app launch.
                            it.loginStateErrorBlock = (
                                LoginStateErrorBlock(
                                    errorCode = requestStatus.receivedServerErrorCode,
                                    errorMessage = requestStatus.message.takeIf { message -> message.isNotBlank() },
                                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                                    spamBlockTime = null,
                                    internalError = requestStatus.internalError,
                                    accountNumber = getAccountNumber(),
                                    serialNumber = coreSystemProvider.getSerial(),
                                )
                            )
                            applyState(it)
                        }
                    }

                    else -> {
                        (state as? LoginDomainState.CredentialUsPsw)?.loginStateErrorBlock = (
                            LoginStateErrorBlock(
                                errorCode = requestStatus.receivedServerErrorCode,
                                errorMessage = requestStatus.message.takeIf { it.isNotBlank() },
                                isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                                spamBlockTime = null,
                                internalError = requestStatus.internalError,
                                accountNumber = getAccountNumber(),
                                serialNumber = getSerialNumber(),
                            )
                        )
                        // For a state other than CredentialUsPsw the cast gives null, and the
                        // state is emitted again without an error block.
                        applyState(state)
                    }
                }
                return
            }
            // The device has no subscriber. Guest mode retries as guest; without stored login data
            // the user is asked for credentials; with stored data that data is cleared and the
            // error goes to the brain.
            InternalErrorResult.DEVICE_HAS_NO_SUBSCRIBER -> {
                val storedData = repository.loginStoredData

                // Checked before the stored data, so guest mode takes priority over asking for
                // credentials.
                if (repository.getIsGuestModeEnabled()) {
                    loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isGuestMode = true)
                    return
                }

                if (storedData.isEmpty()) {
                    if ((getPID() == null || getPID().isNullOrEmpty()) && AppConfigProvider.config.isNoraGo) {
                        setupProviderState()
                    } else if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState()
                    } else {
                        chooseStateSelectCredsOrUsrPsw()
                    }
                } else {
                    // Clearing the stored data means the next attempt takes the empty-data branch
                    // and asks for credentials.
                    repository.clearLoginStoredData()
                    loginModel.isReLogin = false
                    handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
                }
                return
            }
            // The server linked this device elsewhere, so the stored login data is cleared before
            // reporting the error.
            InternalErrorResult.DEVICE_ASSIGNED_TO_ANOTHER_SUBSCRIBER -> {
                repository.clearLoginStoredData()
                handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
                return
            }
            // The server asks for a security code. Its screen keeps the credentials of this
            // attempt so they can be sent again with the code.
            InternalErrorResult.LOGIN_SECURITY_CODE -> {
                val errorBlock = LoginStateErrorBlock(
                    errorCode = requestStatus.receivedServerErrorCode,
                    errorMessage = requestStatus.message.takeIf { it.isNotBlank() },
                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                    spamBlockTime = null,
                    internalError = requestStatus.internalError,
                    accountNumber = getAccountNumber(),
                    serialNumber = getSerialNumber(),
                )

                // The argument order matches setupSecurityCodeState: error block, pid, password,
                // user name, link code, token.
                setupSecurityCodeState(errorBlock, validPid, password, userName, linkCode, accessToken)
                return
            }
            InternalErrorResult.REDIRECT -> {
                // A redirect without a URL cannot go on and is reported to the brain as a plain
                // error.
                val redirectUrl = loginResult.data?.redirectUrl
                if (redirectUrl != null) {
                    // The repository switches to the redirect target before the features request
                    // below, so features are read from the new target.
                    repository.redirect(redirectUrl)
                } else {
                    masterBrain.onAction(BrainAction.ErrorAction(
                        DataResult.error<Any>("redirect URL is absent")
                    ))
                    return
                }

                val featuresResult = setupIsFeaturesData()

                // A geo-blocked address after the redirect ends the flow with a brain error that
                // carries the features data.
                if (checkIsWG0062(featuresResult.requestStatus)) {
                    masterBrain.onAction(BrainAction.ErrorAction(
                        DataResult.error(
                            receivedServerErrorCode = (featuresResult.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                            data = featuresResult.data,
                            internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK,
                        )
                    ))
                    return
                } else {
                    // REDIRECTING stores the state that came before the request.
                    setupRedirectState()
                }

                // Guest mode being enabled counts as an interrupted redirect and forces the login
                // retry below.
                val redirectInterrupted = repository.getIsGuestModeEnabled()
                // The current state is REDIRECTING here, so this reads the state it saved. If the
                // model held REQUEST(x) when the redirect arrived, REDIRECTING(x) was stored and
                // this check sees x.
                if (getPreviousLoginDomainState() is LoginDomainState.PROVIDER && !redirectInterrupted) {
                    if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState(null)
                    } else {
                        chooseStateSelectCredsOrUsrPsw()
                    }
                } else {
                    // Otherwise the login is retried against the redirect target with the same
                    // credentials.
                    loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isGuestMode = false)
                }
                return
            }
            // Unknown provider id: the provider screen is shown with the error, and its back
            // button appears on a first app launch.
            InternalErrorResult.WRONG_PID -> {
                val errorBlock = LoginStateErrorBlock(
                    errorCode = requestStatus.receivedServerErrorCode,
                    errorMessage = requestStatus.message.takeIf { it.isNotBlank() },
                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                    spamBlockTime = null,
                    internalError = InternalErrorResult.WRONG_PID,
                    accountNumber = getAccountNumber(),
                    serialNumber = coreSystemProvider.getSerial(),
                )
                val providerState = LoginDomainState.PROVIDER(
                    errorBlock,
                    isFirstAppLaunch()
                )

                // The stored pid and redirect are cleared first, so the next attempt does not
                // reuse them.
                repository.clearStoredPid()
                repository.resetRedirect()
                applyState(providerState)
                return
            }
            InternalErrorResult.SPAM_BLOCK -> {
                val spamBlockTime = loginResult.data?.spamBlockTime
                // The blocked screen is built from the state before the request, the server's
                // block time and the error, with the same back-button rule as the credentials
                // form.
                val spamState = formSpamBlockState(
                    prevDomainState = loginModel.getPreviousLoginDomainState(),
                    domainStateTime = spamBlockTime,
                    errorData = requestStatus,
                    serialNumber = getSerialNumber(),
                    loginDataFromRepository = getAccountNumber(),
                    isResetPasswordAllowed = repository.getIsResetPasswordAllowed(),
                    isPasswordResetPopupEnabled = !coreSystemProvider.isDeviceTVBox
                            || loginSystemProvider.isNoraGo
                            || isThemeSelectNeed()
                            || AppConfigProvider.config.isGuestMode
                )
                applyState(spamState)
                return
            }
            else -> {
                // isReLogin is cleared, so a later login is not treated as a re-login.
                loginModel.isReLogin = false
                handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
            }
        }
    }

    /**
     * Creates a profile, then reloads the profile list. With one profile that profile is
     * activated, so the flow ends in login done.
     */
    suspend fun createProfile(profileName: String) {
        applyState(loginModel.changeStateToRequest())
        // A thrown exception becomes an error result and takes the error branch.
        val profileResult = try {
            repository.createProfile(profileName)
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        return if (profileResult.requestStatus == RequestStatus.SUCCESS) {
            processProfiles()
        } else {
            handleErrorStatus(profileResult.requestStatus as RequestStatus.ERROR, profileResult)
        }
    }

    /**
     * Loads the terms announcement after a login the server marked with isToa. Success shows the
     * terms screen and failure goes to the brain.
     */
    private suspend fun processToa() {
        val toaResult = try {
            repository.getTOA()
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        if (toaResult.requestStatus == RequestStatus.SUCCESS) {
            setupToaState(toaResult.data)
        } else {
            handleErrorStatus(toaResult.requestStatus as RequestStatus.ERROR, toaResult)
        }
    }

    /**
     * Loads the profiles and decides the next step. No profile leads to profile creation; one
     * profile, or any re-login, leads to activation; two or more lead to a choice.
     */
    private suspend fun processProfiles() {
        val profileResult = try {
            repository.loadProfiles()
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        SPlog.d(TAG, "process profiles")
        if (profileResult.requestStatus == RequestStatus.SUCCESS) {

            // A null list counts as empty, which leads to profile creation.
            val profileList = profileResult.data ?: emptyList()
            // A single profile (or any re-login) is activated directly; several profiles need a choice
            if (profileList.size <= 1 || loginModel.isReLogin) {
                if (profileList.isNotEmpty()) {
                    if (!loginModel.isReLogin) {
                        // A normal login prefers the stored default profile and falls back to the
                        // first in the list when that id is not found. For example, stored id "b"
                        // with the list [a, b] activates b.
                        val defaultProfileId = repository.getDefaultProfileId()
                        val defaultProfile = profileList.find { defaultProfileId == it.id }
                        if (defaultProfile != null) {
                            activateProfile(defaultProfile)
                        } else {
                            SPlog.d(TAG, "process profiles activate first")
                            activateProfile(profileList.first())
                        }
                    } else {
                        SPlog.d(TAG, "process profiles activate first for re-login cause")
                        // A re-login activates the first profile even when the list has several.
                        activateProfile(profileList.first())
                    }
                } else {
                    // An empty list, from a null or empty response, leads to the creation screen.
                    setupCreateProfileState()
                }
            } else {
                setupChooseProfileState(profileResult.data ?: emptyList())
            }

        } else {
            handleErrorStatus(profileResult.requestStatus as RequestStatus.ERROR, profileResult)
        }
    }

    /**
     * Saves the profile as the default, activates it on the server (skipped in guest mode), then
     * reports login done or re-login finished to the brain.
     */
    private suspend fun activateProfile(profile: Profile) {
        // The id and name are stored before activation, so they remain the default even when
        // activation fails.
        repository.setDefaultProfileId(profile.id)
        repository.setDefaultProfileName(profile.name)
        val activateResult = try {
            // Guest mode skips the server call and treats the profile as activated.
            if (AppConfigProvider.config.isGuestMode) DataResult.success(profile.id) else repository.activateProfile(profile.id)
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        if (activateResult.requestStatus == RequestStatus.SUCCESS) {
            if (loginModel.isReLogin) {
                masterBrain.onAction(BrainAction.ReLoginFinishedAction)
            } else {
                masterBrain.onAction(BrainAction.LoginDoneAction)
            }
        } else {
            handleErrorStatus(activateResult.requestStatus as RequestStatus.ERROR, activateResult)
        }
        // Cleared after both success and failure, so the next login starts as a normal one.
        loginModel.isReLogin = false
    }

    /**
     * Stores the state before the request, which the redirect branch of processError reads back.
     */
    private suspend fun setupRedirectState() {
        applyState(LoginDomainState.REDIRECTING(loginModel.getPreviousLoginDomainState()))
    }

    /**
     * True when the repository holds no login data.
     */
    private fun isStoredLoginDataEmpty(): Boolean {
        return repository.loginStoredData.isEmpty()
    }

    /**
     * Counts as a first launch only when the repository says so, the device is a TV box and
     * auto-login is off.
     */
    private fun isFirstAppLaunch(): Boolean {
        return repository.isFirstAppLaunch() && coreSystemProvider.isDeviceTVBox && !coreSystemProvider.isAutoLogin()
    }


    /**
     * Only with isNoraGo does the pid change: a null argument returns the stored pid, and a given
     * pid is saved and returned. Otherwise the argument comes back unchanged, so null stays null.
     */
    private fun handleActualPid(pid: String?): String? {
        if (loginSystemProvider.isNoraGo) {
            if (pid == null) {
                return repository.pid
            } else {
                repository.savePid(pid)
            }
        }

        return pid
    }


    /**
     * Copies the error fields into an untyped error result and sends it to the brain, with the
     * announcements as its data.
     */
    private suspend fun handleErrorStatus(requestStatus: RequestStatus.ERROR, result: DataResult<*>, announcementList: AnnouncementList? = null) {
        // A blank message becomes null; every other field is copied as it is.
        val errorResult = DataResult.error<Any>(
            message = requestStatus.message.let { if (it.isBlank()) null else it },
            exception = requestStatus.exception, receivedHTTPErrorCode = requestStatus.receivedHTTPErrorCode,
            receivedServerErrorCode = requestStatus.receivedServerErrorCode,
            internalError = requestStatus.internalError,
            spamBlockTime = requestStatus.spamBlockTime,
            data = announcementList,
        )
        masterBrain.onAction(BrainAction.ErrorAction(errorResult))
    }

    // Login flow: stores the system data, picks the device type, runs the phone, QR or plain
    // login, then loads chat keys and feature flags and saves the results.
    private suspend fun doLogin(
        validPid: String?,
        validUserName: String?,
        validPassword: String?,
        validLinkCode: String?,
        validSecurityCode: String?,
        accessToken: String?,
        isGuestMode: Boolean,
        isLoginByQr: Boolean = false,
        isLoginByPhone: Boolean = false,
        loginByPhoneData: LoginByPhoneData? = null,
    ): DataResult<LoginNetResult> {
        // The stored login data object is filled with the response below and saved again.
        val localStoredData = repository.loginStoredData
        var systemData = repository.loginStoredSystemData
        var macAddress = systemData.macAddress
        var serialNumber = systemData.serialNumber

        // Reset first, then set to true below when system data or stored login data is missing.
        loginModel.isFirstLogin = false
        // On a device model matched by MagicDevicesUtils, empty stored login data also clears the
        // repository's login data and blanks MAC and serial, so fresh system data is read below.
        if (localStoredData.isEmpty() && MagicDevicesUtils.isTordanorDM21M_003A()) {
            repository.clearLoginStoredData()
            macAddress = ""
            serialNumber = ""
        }

        // System data is read from the provider only when the stored MAC or serial is missing, and
        // it is then saved for later logins.
        if (macAddress.isEmpty() || serialNumber.isEmpty()) {
            loginModel.isFirstLogin = true
            systemData = loginSystemProvider.loginSystemData
            macAddress = systemData.macAddress
            serialNumber = systemData.serialNumber
            repository.saveLoginSystemData(systemData)
        }

        // An account with no stored login data also counts as a first login.
        if (localStoredData.isEmpty()) {
            loginModel.isFirstLogin = true
        }

        val deviceModel: String
        var keyHash: String? = null

        // TV boxes send the STB device type without a key hash; other devices send the mobile type
        // and a key hash.
        if (coreSystemProvider.isDeviceTVBox) {
            deviceModel = loginModel.deviceTypeStb
        } else {
            deviceModel = loginModel.deviceTypeMobile
            // The key hash is built from the uppercase serial, the uppercase MAC and the current
            // time in milliseconds, so it differs on each call.
            keyHash = AuthUtils.getAuthCode(serialNumber.uppercase(), macAddress.uppercase(), System.currentTimeMillis())
        }

        // QA user data is added again after a successful login, when the stored fields are filled.
        QAUtils.addUserData("${localStoredData}pid $validPid\ndeviceModel $deviceModel")

        val loginResult = if (isLoginByQr.not()) {
            when {
                // A phone login sends the SMS code and session id with serial and MAC from the app
                // config, not the stored system data used by the plain login.
                isLoginByPhone && loginByPhoneData != null -> repository.loginViaPhoneNumber(
                    platform = AppConfigProvider.getConfig().platform,
                    id = loginByPhoneData.id,
                    smsCode = loginByPhoneData.smsCode,
                    serial = AppConfigProvider.getConfig().serial,
                    mac = AppConfigProvider.getConfig().macAddress
                )
                else -> repository.login(
                    macAddress,
                    serialNumber,
                    validPid,
                    validUserName,
                    validPassword,
                    validLinkCode,
                    loginSystemProvider.deviceModel,
                    validSecurityCode,
                    deviceModel,
                    keyHash,
                    accessToken,
                    isGuestMode
                )
            }
        } else {
            // The QR wait needs the identifier set by retrieveQrCode. If it is null, !! throws a
            // NullPointerException, which the callers' catch turns into an error result.
            repository.startQRScanningAwaiting(AppConfigProvider.getConfig().platform, loginModel.lastQrIdentifier!!)
        }

        val serialNumberVersion = systemData.versionSerialNumberType
        if (serialNumberVersion == loginSystemProvider.getCurrentVersionOfSerialNumberGeneration()) {
            SPlog.w(loginModel.logKeySerialWarning, "User has old serial number algorithm")
        }

        // Failed logins return here, before anything is stored or configured.
        if (loginResult.requestStatus != RequestStatus.SUCCESS) {
            return loginResult
        } else {
            // Chat keys are fetched after a successful login. A failed request only leaves both
            // keys null and does not stop the login.
            val chatKeysResult = repository.getChatKeys()
            // A success without login data throws, and callers turn that into an error result.
            val loginData = loginResult.data?.loginData ?: throw Exception("NO LOGIN DATA!!!")
            // Every stored field is overwritten from the response, including nulls from it.
            localStoredData.apply {
                this.accountNumber = loginData.accountNumber
                this.apiVersion = loginData.apiVersion
                this.deviceExternalIP = loginData.deviceExternalIP
                this.deviceFirmware = loginData.deviceFirmware
                this.deviceISP = loginData.deviceISP
                this.deviceIdentifier = loginData.deviceIdentifier
                this.deviceModel = loginData.deviceModel
                this.expirationTime = loginData.expirationTime
                this.devices = loginData.devices
                this.location = loginData.location
                this.packageName = loginData.packageName
                this.profileId = loginData.profileId
                this.providerId = loginData.providerId
                this.packageId = loginData.packageId
                this.subscriberName = loginData.subscriberName
                this.timezone = loginData.timezone
                this.version = loginData.version
                this.subscriberPin = loginData.subscriberPin
                this.screenSaverTime = loginData.screenSaverTime
                this.logoUrl = loginData.logoUrl
                this.subscriberId = loginData.subscriberId
                this.lastName = loginData.lastName
                this.startChannelId = loginData.startChannelId
                this.chatPublishKey = chatKeysResult.data?.publishKey
                this.chatSubscribeKey = chatKeysResult.data?.subscriberKey
            }

            // Stored with the data so that later reads know the session is a guest one.
            localStoredData.isGuestMode = isGuestMode
            repository.saveLoginData(localStoredData)

            // Sets the analytics library to verbose logging and fills its options from the login
            // data: profile as anonymous id, external IP, subscriber name, ISP, package, device
            // and provider.
            YouboraLog.Companion.setDebugLevel(YouboraLog.Level.VERBOSE)
            // The options are read from the config manager, changed, and assigned back to it.
            val youboraConfig: Options = YouboraConfigManager.youboraOption
            youboraConfig.isParseCdnNode = true
            youboraConfig.setParseCdnSwitchHeader(false)
            youboraConfig.isParseManifest = true
            youboraConfig.userAnonymousId = loginData.profileId
            youboraConfig.networkIP = loginData.deviceExternalIP
            youboraConfig.username = loginData.subscriberName
            youboraConfig.networkIsp = loginData.deviceISP
            youboraConfig.contentPackage = loginData.packageName
            youboraConfig.deviceModel = loginData.deviceModel
            youboraConfig.deviceId = loginData.deviceIdentifier
            youboraConfig.appReleaseVersion = coreSystemProvider.getAppVersionName()
            youboraConfig.contentCustomDimension1 = loginData.providerId
            YouboraConfigManager.youboraOption = youboraConfig

            SPlog.d("Profile log", "${loginData.profileId}")

            // Only when the server left the library flag null, the flag is derived from a
            // whitelist check of the application id.
            if (loginResult.data?.isLibraryEnabled == null) {
                loginResult.data?.apply {
                    this.isLibraryEnabled = MagicDevicesUtils.isLibraryWhiteList(coreSystemProvider.getApplicationID())
                }
            }
            // !! is safe here because a null data already made the login-data read above throw.
            repository.saveAvailabilityFeature(loginResult.data!!)
            // Missing flags count as disabled.
            FeatureChecker.setupFeatureEnabling(
                loginResult.data?.isEpgEnabled ?: false,
                loginResult.data?.isTvEnabled ?: false,
                loginResult.data?.isMoviesEnabled ?: false,
                loginResult.data?.isCatchUpEnabled ?: false,
                loginResult.data?.isLibraryEnabled ?: false,
                loginResult.data?.isTvshowEnabled ?: false
            )

            // The device time zone comes from the freshly stored login data.
            loginSystemProvider.setTimeZone(localStoredData.timezone)
            QAUtils.addUserData("${localStoredData}pid $validPid\ndeviceModel $deviceModel")

            return loginResult
        }
    }

    /**
     * True only for an ERROR whose internal error is the geo-block value; success, other errors
     * and null give false.
     */
    private fun checkIsWG0062(requestStatus: RequestStatus?): Boolean {
        return if (requestStatus is RequestStatus.ERROR) requestStatus.internalError === InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK else false
    }

    /**
     * Registers a new subscriber. Success moves to code verification with the server's register
     * data; field and configuration errors return to the creating form with an error block; others
     * go to the brain.
     */
    suspend fun createSubscriber(subscriber: Subscriber) {
        applyState(loginModel.changeStateToRequest())
        val result = repository.registerSubscriber(AppConfigProvider.config.platform, subscriber)
        val finalResultStatus = result.requestStatus
        if (finalResultStatus is RequestStatus.SUCCESS) {
            // The server id is written into the caller's subscriber object, which the verify state
            // and later code requests use.
            subscriber.id = result.data?.id
            applyState(LoginDomainState.InAppRegistrationState(InAppState.Verify(null, result.data), null, subscriber, InfoMessage(InfoMessageType.SUBSCRIBER_CREATED, subscriber), null))
        } else if (finalResultStatus is RequestStatus.ERROR) {
            when (finalResultStatus.internalError) {
                // All these errors keep the user on the registration form.
                InternalErrorResult.SUBSCRIBER_USERNAME_NOT_CORRESPOND_TO_PATTERN, InternalErrorResult.SUBSCRIBER_USERNAME_IS_REQUIRED, InternalErrorResult.SUBSCRIBER_USERNAME_IS_TOO_LONG_MAXIMUM_80, InternalErrorResult.SUBSCRIBER_USERNAME_NOT_UNIQUE, InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE, InternalErrorResult.SUBSCRIBER_FIRST_NAME_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_LAST_NAME_IS_NOT_VALID, InternalErrorResult.SUBSCRIPTION_IS_NOT_ACTIVE, InternalErrorResult.UNSUPPORTED_PLATFORM, InternalErrorResult.UNKNOWN_PROVIDER_HOSTNAME, InternalErrorResult.SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_ADDRESS_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_ZIP_CODE_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_COUNTRY_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_TIME_ZONE_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_STATE_IS_NOT_VALID -> {
                    // The block carries the server's block time and the current time as its start,
                    // with no message, so the screen shows text for the internal error.
                    val errorBlock = LoginStateErrorBlock(
                            finalResultStatus.receivedServerErrorCode, null, true, finalResultStatus.spamBlockTime, finalResultStatus.internalError, System.currentTimeMillis(), getAccountNumber(), coreSystemProvider.getSerial()
                    )
                    // The entered subscriber refills the form; the null sub-state shows the
                    // request state first.
                    setupBeginInAppState(subscriber, errorBlock, null)
                }
                else -> {
                    // Unlisted errors go to the brain with no announcements.
                    handleErrorStatus(finalResultStatus, result, null)
                }
            }
        }
    }

    /**
     * Sole place that publishes a state. It updates the model, then either asks the brain to
     * navigate or emits on the main dispatcher. Every call in this class uses the defaults, so
     * states are always emitted.
     */
    private suspend fun applyState(nextLoginState: LoginDomainState, isNeedNavigate: Boolean = false, navigationItems: NavigationItems = NavigationItems.LOGIN) {
        // Leaving the QR login state stops waiting for the QR scan
        if (loginModel.loginDomainState is LoginDomainState.LoginByQR && nextLoginState !is LoginDomainState.LoginByQR) {
            // Leaving the QR state stops the server wait before the new state is stored.
            cancelQRScanningAwaiting()
            // Cleared even when the cancel call did nothing because the identifier was empty.
            loginModel.lastQrIdentifier = null
        }
        // The model is updated before emission, so handlers reading loginModel already see the new
        // state.
        loginModel.loginDomainState = nextLoginState

        if (isNeedNavigate) {
            masterBrain.onAction(BrainAction.NavigateAction(
                    null,
                    navigationItems,
                    NavigationItems.LOGIN,
                    null,
                    false
            ))
        } else {
            // Emission runs on the main dispatcher while the rest of the handler stays on its own
            // scope.
            withContext(Dispatchers.Main) {
                applyStateOnMain(nextLoginState)
            }
        }
    }

    /**
     * Requests a new QR code and shows it on the type selection. Listed errors show a message on
     * that screen, and any other error turns QR login off and shows the selection without a code.
     */
    suspend fun retrieveQrCode() {
        // An earlier wait is cancelled so the server is not left waiting on an identifier that
        // will no longer be shown.
        cancelQRScanningAwaiting()
        // The request state wraps the state before any earlier request, so
        // getPreviousLoginDomainState keeps pointing at the real screen.
        applyState(LoginDomainState.REQUEST(getPreviousLoginDomainState()))
        val loginStoredData = repository.loginStoredData
        val loginStoredSystemData: LoginGetFromSystemDTO = repository.loginStoredSystemData
        // Firmware comes from stored login data or is sent empty, the serial from stored system
        // data and the MAC from the app config.
        val result = repository.generateQRCode(AppConfigProvider.config.platform, loginSystemProvider.deviceModel, loginStoredData.deviceFirmware ?: "", loginStoredSystemData.serialNumber, AppConfigProvider.config.macAddress, 0, 0)
        val finalResultStatus = result.requestStatus
        if (finalResultStatus is RequestStatus.SUCCESS) {
            val qrCodeDataDTO: QRCodeDataDTO? = result.data
            // Stored so that startQRScanningAwaiting and cancelQRScanningAwaiting can refer to
            // this code.
            loginModel.lastQrIdentifier = qrCodeDataDTO?.qrIdentifier
            // The positional arguments are the QR data, no error block, the back-button flag, the
            // registration flag, the social settings and no info message.
            val newState = LoginDomainState.CredentialsTypeSelection(
                    qrCodeDataDTO,
                    null,
                    isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                    isInAppOrSignUpRegistrationOn(),
                    SocialLoginDto(
                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                            facebookAppId = repository.facebookAppId,
                            facebookClientToken = repository.facebookClientToken,
                            isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                    ),
                    null
            )

            applyState(newState)
            return
        } else if (finalResultStatus is RequestStatus.ERROR) {
            // These errors are shown without turning QR login off
            when (finalResultStatus.internalError) {
                InternalErrorResult.TOO_MANY_QR_CODE_GENERATION_REQUESTS,
                InternalErrorResult.SERIAL_NUMBER_AND_MAC_ADDRESS_ARE_REQUIRED,
                InternalErrorResult.SIGN_IN_BY_QR_CODE_IS_DISABLED,
                InternalErrorResult.INVALID_MAC_ADDRESS -> {
                    val errorBlock = LoginStateErrorBlock(
                            finalResultStatus.receivedServerErrorCode,
                            finalResultStatus.message,
                            false,
                            null,
                            finalResultStatus.internalError,
                            accountNumber = null,
                            serialNumber = null
                    )
                    val newState = LoginDomainState.CredentialsTypeSelection(
                            null,
                            errorBlock,
                            isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                            isInAppOrSignUpRegistrationOn(),
                            SocialLoginDto(
                                    isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                    facebookAppId = repository.facebookAppId,
                                    facebookClientToken = repository.facebookClientToken,
                                    isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                            ),
                            null
                    )
                    applyState(newState)
                    return
                }
                else -> {}
            }

            // Turning QR login off changes chooseStateSelectCredsOrUsrPsw and the back paths that
            // check the QR setting.
            repository.saveIsLoginByQREnabled(false)

            // Shown without a QR code or an error block.
            val newState = LoginDomainState.CredentialsTypeSelection(
                    null,
                    null,
                    isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                    isInAppOrSignUpRegistrationOn(),
                    SocialLoginDto(
                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                            facebookAppId = repository.facebookAppId,
                            facebookClientToken = repository.facebookClientToken,
                            isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                    ),
                    null
            )
            applyState(newState)
            return
        }
    }

    /**
     * Stops the server-side wait for the last QR code. With no identifier nothing is sent.
     */
    suspend fun cancelQRScanningAwaiting() {
        if (!loginModel.lastQrIdentifier.isNullOrEmpty()) {
            repository.cancelQRScanningAwaiting(
                platform = AppConfigProvider.config.platform,
                qrKey = loginModel.lastQrIdentifier!!
            )
            // Cleared after the server call, so a repeated cancel sends nothing.
            loginModel.lastQrIdentifier = null
        }
    }

    /**
     * Waits for the shown QR code to be scanned by running the login in QR mode, then handles the
     * result like a normal login. Errors are shown on the selection screen, or cause a new QR code
     * on a socket timeout.
     */
    suspend fun startQRScanningAwaiting() {
        // Same preparation as loginDefault: session refresh time reset and theme marked as chosen.
        repository.setLastSessionRefreshingTime(0L)
        loginModel.isThemeSelected = true
        // The eighth argument true selects the QR wait instead of a credentials login.
        var result: DataResult<LoginNetResult> = try {
            doLogin(null, null, null, null, null, null, false, true)
        } catch (ex: Exception) {
            DataResult.error(ex.message, null, ex)
        }

        result = try {
            // Features are loaded only after success, and their status is checked for a geo-block.
            val feature = if (result.requestStatus == RequestStatus.SUCCESS) setupIsFeaturesData() else null

            // A geo-blocked IP reported by the features request overrides the login result
            if (feature != null &&
                checkIsWG0062(feature.requestStatus)
            ) {
                DataResult.error(
                    data = result.data,
                    receivedServerErrorCode = (feature.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                    internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK
                )
            } else {
                result
            }
        } catch (ex: Exception) {
            DataResult.error(ex.message, null, ex)
        }

        // No request state is emitted here, so the selection screen with the code stays visible
        // during the wait.
        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                SPlog.d(TAG, "login success")
                getPushToken()

                loginModel.loginDomainState = LoginDomainState.SUCCESS(coreSystemProvider.isNPAWEnable())

                loginModel.changeStateToRequest()

                val dataFromServer = result.data

                if (dataFromServer?.isToa == true && !loginModel.isReLogin) {
                    processToa()
                } else {
                    getFingerPrintConfig()
                    processProfiles()
                }
            }

            is RequestStatus.ERROR -> {
                // An error meaning the code was not scanned by this request ends the method
                // without a state change.
                if (result.requestStatus.internalError == InternalErrorResult.QR_CODE_WASNT_SCANNED_BY_THIS_REQUEST) return
                when (result.requestStatus.internalError) {
                    // These errors show the selection with the message and no QR code; the user
                    // can request a new code.
                    InternalErrorResult.BAD_CREDENTIALS_FOR_AWAITING_OR_SCANNING,
                    InternalErrorResult.NOT_ENOUGH_ACTIVE_SLOTS_FOR_DEVICE,
                    InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ANOTHER_SUBSCRIBER,
                    InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ACTIVE_SUBSCRIBER,
                    InternalErrorResult.DEVICE_ASSIGNING_NOT_ALLOWED_BY_PACKAGE,
                    InternalErrorResult.QR_CODE_NOT_FOUND_OR_EXPIRED,
                    InternalErrorResult.QR_CODE_HAS_BEEN_EXPIRED,
                    InternalErrorResult.DEVICE_LINKING_NOT_ALLOWED -> {
                        // The other block fields keep their defaults.
                        val errorStateBlock = LoginStateErrorBlock(
                            errorCode = result.requestStatus.receivedServerErrorCode,
                            errorMessage = result.requestStatus.message,
                            internalError = result.requestStatus.internalError
                        )
                        applyState(
                            LoginDomainState.CredentialsTypeSelection(
                                null,
                                errorStateBlock,
                                isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                                isInAppOrSignUpRegistrationOn(),
                                SocialLoginDto(
                                    facebookAppId = repository.facebookAppId,
                                    facebookClientToken = repository.facebookClientToken,
                                    isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                    isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                                ),
                                null
                            )
                        )
                    }
                    InternalErrorResult.SOCKET_TIME_OUT -> {
                        // A timeout requests a new QR code only while the selection screen is
                        // still current.
                        if (loginModel.loginDomainState is LoginDomainState.CredentialsTypeSelection) {
                            retrieveQrCode()
                        }
                    }
                    else -> {
                        // Errors whose message is exactly "Canceled" are dropped, and others are
                        // shown only while the selection screen is current.
                        if (result.requestStatus.message != "Canceled") {
                            if (loginModel.loginDomainState is LoginDomainState.CredentialsTypeSelection) {
                                val errorStateBlock = LoginStateErrorBlock(
                                    errorCode = result.requestStatus.receivedServerErrorCode,
                                    errorMessage = result.requestStatus.message,
                                    internalError = InternalErrorResult.UNKNOWN
                                )
                                applyState(
                                    LoginDomainState.CredentialsTypeSelection(
                                        null,
                                        errorStateBlock,
                                        isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                                        isInAppOrSignUpRegistrationOn(),
                                        SocialLoginDto(
                                            facebookAppId = repository.facebookAppId,
                                            facebookClientToken = repository.facebookClientToken,
                                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                            isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                                        ),
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Reads the model directly, so it can be ahead of what the flow last emitted.
     */
    val loginState: LoginDomainState
        get() = loginModel.loginDomainState

    /**
     * External IP as reported by the core system provider.
     */
    val externalIP: String
        get() = coreSystemProvider.getExternalIP()

    /**
     * The same flag used by the begin, back and provider decisions above.
     */
    fun isNoraGo(): Boolean = loginSystemProvider.isNoraGo
    fun isShowQRCodeScanToRegister(): Boolean = loginSystemProvider.isShowQRCodeScanToRegister
    fun isQrLoginFeatureEnabledInFirebase(): Boolean = loginSystemProvider.isQrLoginFeatureEnabledInFirebase

    /**
     * Picks the dark-theme logo when the theme counts as dark, and the normal logo otherwise.
     */
    fun getAppLogoID(theme: AppTheme): Int {
        return if (isDarkTheme(theme)) loginSystemProvider.appLogoIDForDarkTheme
        else loginSystemProvider.appLogoID
    }

    fun getApplicationLogoID() = loginSystemProvider.appLogoID
    fun getApplicationLogoIDForDarkTheme() = loginSystemProvider.appLogoIDForDarkTheme

    /**
     * Prefers the stored serial and falls back to the one the system provider reads when the
     * stored one is empty.
     */
    fun getSerialNumber(): String {
        val serialNumber = repository.loginStoredSystemData.serialNumber
        return if (serialNumber.isEmpty()) loginSystemProvider.loginSystemData.serialNumber else serialNumber
    }

    /**
     * Comes from stored login data, which doLogin fills on success.
     */
    fun getAccountNumber(): String = repository.loginStoredData.accountNumber
    /**
     * An absent pid becomes an empty string.
     */
    fun getPID(): String = repository.pid.orEmpty()

    /**
     * Loads the features information and stores it, or stores null on failure. It then stores
     * social-login data and returns the features result so callers can check it for a geo-block.
     */
    private suspend fun setupIsFeaturesData(): DataResult<*> {
        val platform = AppConfigProvider.config.platform
        // A thrown exception becomes an error result, which leads to the null features setup
        // below.
        val result = try {
            repository.getFeaturesInformation(platform = platform)
        } catch (ex: Exception) {
            DataResult.error<FeaturesDataDto>(ex.message, exception = ex)
        }

        if (result.requestStatus == RequestStatus.SUCCESS) {
            repository.setupFeaturesDataAllowed(result.data)
        } else {
            repository.setupFeaturesDataAllowed(null)
        }

        val dataForSocialSystem =
            if (result.data?.isFacebookLoginEnable == true) {
                // Social data is fetched only when the features say social login is enabled.
                val socialResult = repository.getSocialData()
                socialResult.data
            } else {
                // Otherwise the app id is null and the client token already in the repository is
                // kept.
                SocialLoginDto(
                    facebookAppId = null,
                    facebookClientToken = repository.facebookClientToken
                )
            }

        // Stored on both paths, including a null result from the social request.
        repository.setSocialData(dataForSocialSystem)

        return result
    }

    /**
     * Unwraps one level of REQUEST or REDIRECTING to reach the screen state behind it. For
     * example, REQUEST(CredentialLink) gives CredentialLink, and any other state is returned as it
     * is.
     */
    fun getPreviousLoginDomainState(): LoginDomainState =
        (loginModel.loginDomainState as? LoginDomainState.REQUEST)?.previousState
            ?: if (loginModel.loginDomainState is LoginDomainState.REDIRECTING) (loginModel.loginDomainState as LoginDomainState.REDIRECTING).previousState
            else {
                loginModel.loginDomainState
            }

    companion object {
        private const val TAG = "LOGIN_CORE_usecase"
    }

    /**
     * The token arrives through a callback, and sending it runs in a coroutine on defaultScope.
     */
    private fun getPushToken() {
        pushProvider.getToken { token ->
            sendPushToken(token)
        }
    }

    /**
     * The upload runs in its own coroutine, so a slow or failing send does not hold the login
     * flow.
     */
    private fun sendPushToken(token: String) {
        defaultScope.launch {
            sendPushTokenWork(token, this@LoginUseCase)
        }
    }

    /**
     * Shows the code-verification step of registration, reusing the verify data and subscriber
     * from the current state or the state behind a request.
     */
    internal suspend fun setupCreateAccountVerifyState() {
        var state = loginModel.loginDomainState
        applyState(
            LoginDomainState.InAppRegistrationState(
                formInAppVerifyState(state),
                null,
                getSubscriberValue(state),
                null,
                null
            )
        )
    }

    /**
     * Sends the registration code. Success and an already-registered subscriber both go on to
     * polling the registration status; code-limit errors stay on the verify step with a message.
     */
    internal suspend fun sendCreateAccountVerifyCode(subscriberId: String, verifyCode: String) {
        val platform = AppConfigProvider.getConfig().platform
        val result = repository.sendVerifyCode(platform, subscriberId, verifyCode)
        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> verifySuccess(platform, subscriberId)
            is RequestStatus.ERROR -> {
                val error = result.requestStatus
                when (error.internalError) {
                    // These errors keep the verify step with the server's remaining seconds as
                    // block time and the current time as its start.
                    InternalErrorResult.WRONG_CODE_ATTEMPTS_EXCEEDED,
                    InternalErrorResult.WRONG_CODE_LIMITATION_IS_EXCEEDED,
                    InternalErrorResult.CODE_WAS_RESENT_WITH_A_DELAY -> {
                        val state = loginModel.loginDomainState
                        val resultData = result.data
                        applyState(
                            LoginDomainState.InAppRegistrationState(
                                formInAppVerifyState(state),
                                LoginStateErrorBlock(
                                    error.receivedServerErrorCode,
                                    error.message,
                                    false,
                                    resultData?.remainsSeconds,
                                    error.internalError,
                                    System.currentTimeMillis(),
                                    getAccountNumber(),
                                    getSerialNumber(),
                                ),
                                getSubscriberValue(state),
                                null,
                                null
                            )
                        )
                    }
                    // An already registered subscriber is handled like an accepted code.
                    InternalErrorResult.SUBSCRIBER_HAS_REGISTERED -> verifySuccess(platform, subscriberId)
                    else -> handleErrorStatus(error, result, null)
                }
            }
        }
    }

    /**
     * Polls the registration status once a second until it leaves the pending states. A failure
     * shows an error, and anything else shows the verified message and then logs in.
     */
    private suspend fun verifySuccess(platform: String, subscriberId: String) {
        var state = loginModel.loginDomainState
        // MAC and serial for the status check come straight from the system provider, not from
        // stored data.
        var loginSystemData = loginSystemProvider.loginSystemData
        var result: DataResult<RegisterStatus>
        var status: RegisterStatus? = null
        // Poll the registration status once a second until it leaves the pending states
        do {
            // The delay comes before each check, so the first check happens after one second.
            delay(1000)
            result = try {
                repository.checkRegisterStatus(
                    platform,
                    subscriberId,
                    getSubscriberValue(state),
                    loginSystemData.macAddress,
                    loginSystemData.serialNumber
                )
            } catch (ex: Exception) {
                DataResult.error(exception = ex)
            }
            // In-process and waiting-for-email-confirmation keep polling; the loop has no upper
            // bound.
            if (result.data == RegisterStatus.InProcess) continue
            if (result.data == RegisterStatus.WaitingForEmailConfirmation) continue
            // Exceptions become error results whose data decides the status here.
            status = result.data
            break
        } while (true)
        // Only FAILED shows the registration error; other final statuses count as done.
        if (status == RegisterStatus.FAILED) {
            applyState(
                LoginDomainState.InAppRegistrationState(
                    formInAppVerifyState(state),
                    LoginStateErrorBlock(
                        null,
                        null,
                        false,
                        null,
                        InternalErrorResult.REGISTRATION_REQUEST_HAS_FAILED,
                        null,
                        getAccountNumber(),
                        getSerialNumber()
                    ),
                    getSubscriberValue(state),
                    null,
                    null
                )
            )
            return
        }
        // formInAppVerifyState on a SUCCESS state gives a Verify with no register data and no wait
        // time.
        applyState(
            LoginDomainState.InAppRegistrationState(
                formInAppVerifyState(LoginDomainState.SUCCESS(false)),
                null,
                getSubscriberValue(state),
                InfoMessage(
                    type = InfoMessageType.SUBSCRIBER_VERIFIED,
                    params = getSubscriberValue(state)
                ),
                null
            )
        )
        // The login runs with stored device data only, before the begin flow starts again.
        loginDefault(isGuestMode = false)
        setupBeginState()
    }

    /**
     * Requests a new registration code. Success keeps the verify step without an error; listed
     * limit errors show it with a message; others go to the brain.
     */
    internal suspend fun retrieveCreateAccountVerifyCode(subscriberId: String) {
        val platform = AppConfigProvider.getConfig().platform
        // The state is read after the request returns, so it reflects any change made while the
        // call was running.
        val result = repository.retrieveVerifyCode(platform, subscriberId)
        var state = loginModel.loginDomainState
        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                applyState(
                    LoginDomainState.InAppRegistrationState(
                        formInAppVerifyState(state),
                        null,
                        getSubscriberValue(state),
                        null,
                        null
                    )
                )
            }
            is RequestStatus.ERROR -> {
                val error = result.requestStatus
                when (error.internalError) {
                    // Too many requests or no attempts left: the message shows with the current
                    // time as block start.
                    InternalErrorResult.TOO_MANY_REQUEST,
                    InternalErrorResult.NO_MORE_REQUEST_ATTEMPTS_ARE_ALLOWED -> {
                        applyState(
                            LoginDomainState.InAppRegistrationState(
                                formInAppVerifyState(state),
                                LoginStateErrorBlock(
                                    error.receivedServerErrorCode,
                                    error.message,
                                    false,
                                    null,
                                    error.internalError,
                                    System.currentTimeMillis(),
                                    getAccountNumber(),
                                    getSerialNumber(),
                                ),
                                getSubscriberValue(state),
                                null,
                                null
                            )
                        )
                    }
                    else -> handleErrorStatus(error, result, null)
                }
            }
        }
    }

    /**
     * Builds a verify step from the register data and code wait time in the current state or in
     * the state behind a request. Any other state gives a Verify with both values null.
     */
    private fun formInAppVerifyState(state: LoginDomainState): InAppState.Verify {
        val registerData =
            when (state) {
                is LoginDomainState.InAppRegistrationState -> {
                    (state.inAppState as? InAppState.Verify)?.registerData
                }
                is LoginDomainState.REQUEST -> {
                    (((state.previousState) as? LoginDomainState.InAppRegistrationState)?.inAppState as? InAppState.Verify)?.registerData
                }
                else -> null
            }

        // For example, REQUEST(InAppRegistrationState(Verify(t, d))) gives Verify(t, d), and a
        // Creating step gives nulls.
        val verifyWaitTimeMillis =
            when (state) {
                is LoginDomainState.InAppRegistrationState -> {
                    (state.inAppState as? InAppState.Verify)?.codeTimeRetrieve
                }
                is LoginDomainState.REQUEST -> {
                    (((state.previousState) as? LoginDomainState.InAppRegistrationState)?.inAppState as? InAppState.Verify)?.codeTimeRetrieve
                }
                else -> null
            }
        return InAppState.Verify(codeTimeRetrieve = verifyWaitTimeMillis, registerData = registerData)
    }

    /**
     * Same unwrapping as formInAppVerifyState, but for the subscriber, so a registration state
     * behind a request still yields it.
     */
    private fun getSubscriberValue(state: LoginDomainState): Subscriber? = (state as? LoginDomainState.InAppRegistrationState)?.subscriber
        ?: (((state as? LoginDomainState.REQUEST)?.previousState) as? LoginDomainState.InAppRegistrationState)?.subscriber

    /**
     * Starts a password reset for the given account. Success opens the Begin step with a
     * one-minute countdown, listed errors show a message on the Begin step, and others go to the
     * brain.
     */
    @Throws
    suspend fun initiateResetPasswordProcess(account: String) {
        val platform = AppConfigProvider.config.platform
        // Inside with, this is the request result, so data is read from it; accountNumber and
        // serialNumber come from this use case.
        with(repository.initiateResetPasswordProcess(platform, account)) {
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    // The email field holds the account as typed, and data is the register data
                    // from this result.
                    applyState(
                        nextLoginState = LoginDomainState.ForgotPassword(
                            loginStateErrorBlock = null,
                            passwordState = ForgotPasswordState.Begin(
                                email = account,
                                registerData = data,
                                remainsSeconds = 60_000L,
                                spamTimeStart = System.currentTimeMillis()
                            ),
                            infoMessage = InfoMessage(InfoMessageType.RESET_PASSWORD_BEGIN, null)
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    // These errors keep the Begin step with no countdown, a message and the
                    // current time as block start.
                    when (requestStatus.internalError) {
                        InternalErrorResult.PASSWORD_RESET_IS_DISABLED,
                        InternalErrorResult.EMAIL_IS_NOT_VALID,
                        InternalErrorResult.PASSWORD_RESET_IS_NOT_ALLOWED_FOR_ACCOUNT,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_REQUEST_FROM_THIS_API_ARE_ALLOWED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_REQUEST_FROM_THIS_EMAIL_ARE_ALLOWED -> {
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    passwordState = ForgotPasswordState.Begin(
                                        email = account,
                                        registerData = null,
                                        remainsSeconds = null,
                                        spamTimeStart = 0
                                    ),
                                    loginStateErrorBlock = LoginStateErrorBlock(
                                        errorCode = requestStatus.receivedServerErrorCode,
                                        errorMessage = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        spamBlockTimeStart = System.currentTimeMillis(),
                                        accountNumber = getAccountNumber(),
                                        serialNumber = getSerialNumber()
                                    ),
                                    infoMessage = null
                                )
                            )
                        }
                        else -> {
                            // this is the request result, so the brain receives its status and
                            // data.
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for a new reset code. Success resets the Verify step countdown to 60 000 from now;
     * listed errors keep Verify with the server's remaining time and a message.
     */
    @Throws
    suspend fun retrievePasswordVerifyCode(registerData: RegisterData?, email: String) {
        val platform = AppConfigProvider.config.platform
        // Missing register data sends an empty id.
        with(repository.retrievePasswordVerifyCode(platform, (registerData?.id ?: ""), email)) {
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    applyState(
                        nextLoginState = LoginDomainState.ForgotPassword(
                            loginStateErrorBlock = null,
                            passwordState = ForgotPasswordState.Verify(
                                remainsSeconds = 60_000L,
                                registerData = registerData,
                                spamTimeStart = System.currentTimeMillis(),
                                email = email
                            ),
                            infoMessage = null
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    when (requestStatus.internalError) {
                        InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_NEW_CODE_REQUEST_ALLOWED,
                        InternalErrorResult.PASSWORD_RESET_TOO_MANY_NEW_CODE_REQUEST,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED -> {
                            // data here is the result's remaining time in seconds, converted to
                            // milliseconds, e.g. 30 → 30000; null stays null.
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    passwordState = ForgotPasswordState.Verify(
                                        remainsSeconds = data?.let { TimeUnit.SECONDS.toMillis(it) },
                                        registerData = registerData,
                                        spamTimeStart = System.currentTimeMillis(),
                                        email = email
                                    ),
                                    loginStateErrorBlock = LoginStateErrorBlock(
                                        errorCode = requestStatus.receivedServerErrorCode,
                                        errorMessage = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        spamBlockTimeStart = System.currentTimeMillis(),
                                        accountNumber = getAccountNumber(),
                                        serialNumber = getSerialNumber()
                                    ),
                                    infoMessage = null
                                )
                            )
                        }
                        else -> {
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the new password with the confirmed code. Success returns to the type selection with a
     * password-updated message; listed errors keep ChangePassword with a message.
     */
    @Throws
    suspend fun resetPassword(registerData: RegisterData?, password: String, resetCode: String, email: String?, retrieveCodeTime: Long?, spamBlockTimeStart: Long) {
        val platform = AppConfigProvider.config.platform
        with(repository.resetPassword(platform, (registerData?.id ?: ""), password, resetCode)) {
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    // The back-button rule here leaves out guest mode.
                    applyState(
                        nextLoginState = LoginDomainState.CredentialsTypeSelection(
                            showBackButton = (isFirstAppLaunch() || loginSystemProvider.isNoraGo),
                            isInAppEnable = isInAppOrSignUpRegistrationOn(),
                            socialLoginDto = SocialLoginDto(
                                facebookAppId = repository.facebookAppId,
                                facebookClientToken = repository.facebookClientToken,
                                isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                            ),
                            infoMessage = InfoMessage(InfoMessageType.PASSWORD_UPDATED, null)
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    when (requestStatus.internalError) {
                        InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                        InternalErrorResult.PASSWORD_IS_NOT_VALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_IS_INVALID -> {
                            // The code, countdown and block start the screen passed in are kept,
                            // so the user can try again without a new code.
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    passwordState = ForgotPasswordState.ChangePassword(
                                        registerData = registerData,
                                        code = resetCode,
                                        spamTimeStart = spamBlockTimeStart,
                                        email = email ?: "",
                                        remainsSeconds = retrieveCodeTime
                                    ),
                                    loginStateErrorBlock = LoginStateErrorBlock(
                                        errorCode = requestStatus.receivedServerErrorCode,
                                        errorMessage = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        spamBlockTimeStart = System.currentTimeMillis(),
                                        accountNumber = getAccountNumber(),
                                        serialNumber = getSerialNumber()
                                    ),
                                    infoMessage = null
                                )
                            )
                        }
                        else -> {
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the reset code. Success opens ChangePassword carrying the code, and listed errors go
     * back to Verify with a message.
     */
    suspend fun confirmResetPasswordVerifyCode(
        registerData: RegisterData?,
        resetCode: String?,
        email: String?,
        retrieveCodeTime: Long?,
        spamBlockTimeStart: Long
    ) {
        // An empty id is sent when there is no register data; a null code is passed through.
        val result: DataResult<String> = repository.confirmResetPasswordCode(AppConfigProvider.config.platform, registerData?.id ?: "", resetCode)
        when (val requestStatus = result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                // The positional arguments are email, register data, code, countdown and block
                // start.
                val loginDomainState = LoginDomainState.ForgotPassword(
                    null,
                    ForgotPasswordState.ChangePassword(email, registerData, resetCode, retrieveCodeTime, spamBlockTimeStart),
                    null
                )
                applyState(loginDomainState)
            }
            is RequestStatus.ERROR -> {
                when (requestStatus.internalError) {
                    InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                    InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                    InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                    InternalErrorResult.PASSWORD_IS_NOT_VALID,
                    InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_IS_INVALID -> {
                        // The Verify step keeps the caller's countdown and block start so the
                        // resend timer continues.
                        val state = LoginDomainState.ForgotPassword(
                            LoginStateErrorBlock(
                                requestStatus.receivedServerErrorCode,
                                requestStatus.message,
                                false,
                                null,
                                requestStatus.internalError,
                                System.currentTimeMillis(),
                                getAccountNumber(),
                                getSerialNumber(),
                            ),
                            ForgotPasswordState.Verify(email, registerData, retrieveCodeTime, spamBlockTimeStart),
                            null
                        )
                        applyState(state)
                    }
                    else -> {
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }
        }
    }

    /**
     * An empty Begin step with no countdown and a block start of 0.
     */
    suspend fun setupForgotPasswordBeginState() {
        applyState(LoginDomainState.ForgotPassword(null, ForgotPasswordState.Begin(null, null, null, 0L), null))
    }

    suspend fun setupForgotPasswordVerifyState() {
        // Read through getPreviousLoginDomainState, so a request state wrapping a forgot-password
        // step still counts.
        val prevState = getPreviousLoginDomainState()
        // Carry the data of the previous forgot-password step over into the verify step
        val loginDomainState: LoginDomainState = if (prevState is LoginDomainState.ForgotPassword) {
            val prevForgotPasswordData = prevState.passwordState
            when (prevForgotPasswordData) {
                is ForgotPasswordState.Begin -> {
                    // Any forgot-password step becomes Verify. A missing email becomes "" and a
                    // missing countdown becomes 0, while register data and block start are kept.
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email ?: "", prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
                is ForgotPasswordState.Verify -> {
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email, prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
                is ForgotPasswordState.ChangePassword -> {
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email, prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
            }
        } else {
            // Without a forgot-password step to copy from, Verify starts empty with zero times.
            LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify("", null, 0L, 0L), null)
        }
        applyState(loginDomainState)
    }

    /**
     * Returns false, so every theme-select condition in this class is false and setupThemeState is
     * never reached through it.
     */
    private fun isThemeSelectNeed(): Boolean {
        return false
    }
}
