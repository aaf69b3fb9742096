/*
 * Runs LoginUseCase against a server replacement. Each test sends LoginAction values through
 * onAction, or runs suspend steps through call, then blocks in expect or expectApp until the use
 * case reaches the LoginDomainState or AppState it should. It then checks what the server and
 * SharedPreferences hold, most often the account the server ties to the stored session id. A fresh
 * LoginGraph is built in setUp for every test and stopped in tearDown, after the worker scope is
 * cancelled. Any check on a state must come after the action that leads to it, because expect
 * waits for a state rather than reading one already there.
 */
package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.login.*
import com.tordanor.android.base_core.domain.login.LoginDomainState.ChooseProfile
import com.tordanor.android.base_core.domain.login.LoginDomainState.CredentialUsPsw
import com.tordanor.android.base_core.domain.main_frame.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.MiddlewareServer

/**
 * LoginUseCase as the app joins it (with MasterBrain, the main frame and the repositories over the API
 * client and SharedPreferences), against the server replacement: one test per login job, then the
 * branches of processError. Actions go through onAction as the screens send them; steps that have no
 * action yet are called on the use case as their screens will.
 */
@RunWith(RobolectricTestRunner::class)
class LoginUseCaseTest {
    /**
     * One test stops this graph and puts a guestless one in its place, so the getters below read
     * graph on every access rather than holding its first members.
     */
    private lateinit var graph: LoginGraph
    private val server get() = graph.server
    private val prefs get() = graph.prefs
    private val masterBrain get() = graph.masterBrain
    private val login get() = graph.login
    /**
     * Steps run on Dispatchers.IO so the test thread stays free to poll for their end.
     * SupervisorJob keeps one failed step from cancelling the scope for the steps after it.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before fun setUp() {
        graph = LoginGraph(MiddlewareServer.start(0, null))
    }

    @After
    fun tearDown() {
        // The worker is cancelled before graph.stop(), so a step that is still running ends before
        // the graph it uses is stopped.
        worker.cancel()
        graph.stop()
    }

    private fun <T : Any> await(failure: () -> String, value: () -> T?): T = graph.await(failure, value)

    /**
     * S must be reified to reach graph.expect<S>, and test must be crossinline because it is
     * passed on as a lambda rather than called here. The default test accepts the first state of
     * type S.
     */
    private inline fun <reified S : LoginDomainState> expect(crossinline test: (S) -> Boolean = { true }): S =
        graph.expect<S>(test)

    private fun expectApp(test: (AppState) -> Boolean): AppState = graph.expectApp(test)

    /** A step a screen calls on the use case; returns when it has finished. */
    private fun call(step: suspend LoginUseCase.() -> Unit) {
        val job = worker.async { login.step() }
        // Polls until the Deferred is completed. The failure message names the login state at that
        // moment, so a hung step shows where it stopped.
        await({ "still running in ${login.loginState}" }) { job.takeIf { it.isCompleted } }
        // The job has already completed, so await returns at once; it rethrows any exception from
        // the step, which fails the test.
        runBlocking { job.await() }
    }

    private fun send(action: LoginAction) = login.onAction(action)
    private fun back() = send(LoginAction.BackAction)
    private fun start() = send(LoginAction.InitialAction(null, false))
    private fun logIn(user: String? = null, password: String? = null, pid: String? = null, linkCode: String? = null) =
        send(LoginAction.OnLoginAction(pid, user, password, linkCode, validationErrorMessage = null, isGuestMode = false))

    /**
     * With guest logins on, a new device reaches MainState from the initial action alone; the
     * first test checks that its account is "guest".
     */
    private fun startAsGuest() = start().also { expectApp { it is AppState.MainState } }

    /**
     * Gives null when the server ties no account to the session id, as the last test asserts.
     */
    private fun account() = server.sessionAccount(prefs.getSessionId())
    /**
     * Reads through a null block as null, so tests can compare the error in one expression.
     */
    private val LoginStateErrorBlock?.error get() = this?.internalError

    // ---- the jobs -----------------------------------------------------------------------------------------

    @Test
    fun startLogsANewDeviceInAsGuestAndALinkedDeviceIntoItsAccount() {
        startAsGuest()
        assertEquals("guest", account())

        // A link code logs the guest device into acc1, whose profiles are then offered.
        logIn(linkCode = "111111")
        expect<ChooseProfile>()
        // The session id is saved so the next wait can tell when a new session has replaced it.
        val linked = prefs.getSessionId()
        send(LoginAction.InitialAction(null, true))
        // The wait ends only once the stored session id differs from linked. The account is still
        // acc1, so InitialAction(null, true) gives a new session for the same account.
        expect<ChooseProfile> { prefs.getSessionId() != linked }
        assertEquals("acc1", account())
    }

    @Test
    fun goodLoginListensForFingerprintsAndReachesTheProfileChoiceThenLoginDone() {
        logIn("anna", "anna-pass")
        val choice = expect<ChooseProfile>()
        // In the server's data anna owns acc1, which has profiles p1 and p2 in that order.
        assertEquals(listOf("p1", "p2"), choice.profiles.map { it.id })
        // A successful login sets the fingerprint's subject to "fingerprint." followed by the
        // account id.
        assertEquals("fingerprint.acc1", graph.fingerPrint.subject)

        send(LoginAction.SelectCreateProfileStateAction)
        expect<LoginDomainState.CreateProfile>()
        back()
        expect<ChooseProfile>()
        // profiles[1] is p2, and the assertion below finds it stored as the default profile.
        send(LoginAction.OnChooseProfileAction(choice.profiles[1]))
        expectApp { it is AppState.MainState }
        assertEquals("p2", prefs.getDefaultProfileId())
        assertEquals("acc1", account())
    }

    @Test
    fun badCredentialsPutTheErrorBlockOnTheScreenTheyCameFrom() {
        send(LoginAction.SelectUswPasStateAction())
        // The error block starts empty on each credential screen. The failure then attaches to the
        // screen the attempt came from: first the user and password screen, then the link-code
        // screen.
        expect<CredentialUsPsw> { it.loginStateErrorBlock == null }
        logIn("anna", "wrong-pass")
        expect<CredentialUsPsw> { it.loginStateErrorBlock.error == InternalErrorResult.BAD_CREDENTIALS }

        send(LoginAction.SelectLinkCodeStateAction)
        expect<LoginDomainState.CredentialLink> { it.loginStateErrorBlock == null }
        logIn(linkCode = "999999")
        expect<LoginDomainState.CredentialLink> { it.loginStateErrorBlock.error == InternalErrorResult.BAD_CREDENTIALS }
    }

    @Test
    fun aValidationErrorStaysOnTheSameTab() {
        startAsGuest()
        send(LoginAction.SelectUswPasStateAction(CredentialUsPswSubState.Email))
        expect<CredentialUsPsw> { it.credentialUsPswSubState == CredentialUsPswSubState.Email }
        // No credentials are sent, only a validation message. The message shows on the screen and
        // the Email sub-state is kept.
        send(LoginAction.OnLoginAction(validationErrorMessage = "Enter the password", isGuestMode = false))
        val state = expect<CredentialUsPsw> { it.loginStateErrorBlock?.errorMessage == "Enter the password" }
        assertEquals(CredentialUsPswSubState.Email, state.credentialUsPswSubState)
    }

    @Test
    fun phoneLoginWithTheSmsCodeAfterAWrongOne() {
        val phone = "+4790000001"
        startAsGuest()
        send(LoginAction.SelectUswPasStateAction())
        // The user and password screen opens on its Phone sub-state when no sub-state is given.
        val phoneTab = expect<CredentialUsPsw> { it.credentialUsPswSubState is CredentialUsPswSubState.Phone }
        send(LoginAction.InitLoginViaPhoneNumberAction(phone, phoneTab))
        val first = expect<LoginDomainState.VerifySmsCode>()
        back()
        expect<CredentialUsPsw>()

        send(LoginAction.InitLoginViaPhoneNumberAction(phone, phoneTab))
        // A new phone login gets a new verification id, which tells it apart from the one left by
        // back.
        val verify = expect<LoginDomainState.VerifySmsCode> { it.id != first.id }
        // Asking for a new code right away is refused with TOO_MANY_NEW_SMS_CODE_REQUESTS.
        // codeTimeRetrieve is then set within 1_000..60_000.
        send(LoginAction.RequestNewCodeForLoginViaPhoneNumber(phone, verify.id, verify.state))
        val tooSoon = expect<LoginDomainState.VerifySmsCode> {
            it.loginStateErrorBlock.error == InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS
        }
        assertTrue(tooSoon.codeTimeRetrieve!! in 1_000..60_000)
        // "000000x" is never a code the server sent, so it gets INVALID_VERIFICATION_CODE. The
        // same verification still takes the server's last SMS code for the number after that.
        send(LoginAction.LoginViaPhoneNumberAction(phone, "000000x", verify.id, verify.state))
        expect<LoginDomainState.VerifySmsCode> { it.loginStateErrorBlock.error == InternalErrorResult.INVALID_VERIFICATION_CODE }
        send(LoginAction.LoginViaPhoneNumberAction(phone, server.lastSmsCode(phone), verify.id, verify.state))
        expect<ChooseProfile>()
        assertEquals("acc1", account())
    }

    @Test
    fun qrLoginOnceTheCodeIsScanned() {
        startAsGuest()
        send(LoginAction.GenerateQRCodeStateAction)
        // qrData is filled in once the selection screen has generated a code; its qrIdentifier is
        // what the server is told was scanned.
        val qr = expect<LoginDomainState.CredentialsTypeSelection> { it.qrData != null }.qrData!!
        send(LoginAction.StartQRCodeAwaitingAction)
        // The pause gives the awaiting started by StartQRCodeAwaitingAction time to begin before
        // the server marks the code as scanned.
        Thread.sleep(500)
        server.scanQrCode(qr.qrIdentifier!!, "acc1")
        expect<ChooseProfile>()
        assertEquals("acc1", account())
    }

    @Test
    fun anAccountWithoutProfilesCreatesOneAndLoginIsDone() {
        // carla's account acc3 has no profiles, so login stops at CreateProfile instead of
        // ChooseProfile.
        logIn("carla", "carla-pass")
        expect<LoginDomainState.CreateProfile>()
        send(LoginAction.OnCreateProfileAction("Carla"))
        expectApp { it is AppState.MainState }
        assertEquals("Carla", prefs.getDefaultProfileName())
        assertEquals("acc3", account())
    }

    @Test
    fun aNewDeviceGivesTheSecurityCodeThenTheTermsAreAccepted() {
        logIn("ben", "ben-pass")
        // ben's login is answered with the SecurityCode screen, carrying LOGIN_SECURITY_CODE as
        // its error. Once the code is sent, the terms must be accepted before MainState.
        expect<LoginDomainState.SecurityCode> { it.loginStateErrorBlock.error == InternalErrorResult.LOGIN_SECURITY_CODE }
        send(LoginAction.SendSecurityCodeAction("4321"))
        assertEquals("Terms of use", expect<LoginDomainState.TOA>().toaAnnouncement?.title)
        send(LoginAction.AcceptToaAction)
        expectApp { it is AppState.MainState }
        assertEquals("acc2", account())
    }

    @Test
    fun registrationCreatesTheAccountVerifiesItAndLogsIn() {
        send(LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction))
        expect<LoginDomainState.InAppRegistrationState> { it.inAppState == InAppState.Creating }
        // anna's address is already taken, so the state stays Creating and carries
        // SUBSCRIBER_EMAIL_IS_NOT_UNIQUE.
        call { createSubscriber(Subscriber(email = "anna@example.com")) }
        expect<LoginDomainState.InAppRegistrationState> {
            it.inAppState == InAppState.Creating && it.loginStateErrorBlock.error == InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE
        }

        call { createSubscriber(Subscriber(email = "eva@example.com")) }
        val created = expect<LoginDomainState.InAppRegistrationState> { it.inAppState is InAppState.Verify }
        assertEquals(InfoMessageType.SUBSCRIBER_CREATED, created.infoMessage?.type)
        back()
        // Back from Verify returns to Creating with the subscriber that was created, so the form
        // keeps its data.
        expect<LoginDomainState.InAppRegistrationState> { it.inAppState == InAppState.Creating && it.subscriber == created.subscriber }
        // Sending the same subscriber again reaches Verify again. Its id is then used for the code
        // requests.
        call { createSubscriber(created.subscriber!!) }
        val id = expect<LoginDomainState.InAppRegistrationState> { it.inAppState is InAppState.Verify }.subscriber!!.id!!
        // A new code requested right after creation is refused with TOO_MANY_REQUEST.
        call { retrieveCreateAccountVerifyCode(id) }
        expect<LoginDomainState.InAppRegistrationState> { it.loginStateErrorBlock.error == InternalErrorResult.TOO_MANY_REQUEST }

        // The right code logs the new subscriber in (account reg1) and opens the terms, not
        // MainState.
        call { sendCreateAccountVerifyCode(id, server.lastVerificationCode(id)) }
        expect<LoginDomainState.TOA>()
        assertEquals("reg1", account())
    }

    @Test
    fun passwordResetStepsThenLoginWithTheNewPassword() {
        send(LoginAction.ForgotPasswordAction(ForgotPassword.SelectBeginStateAction))
        expect<LoginDomainState.ForgotPassword> { it.passwordState is ForgotPasswordState.Begin }
        call { initiateResetPasswordProcess("anna@example.com") }
        // After the reset is started, this step moves the state to Verify, which holds
        // registerData, the e-mail and the timing values the later calls take.
        call { setupForgotPasswordVerifyState() }
        val verify = expect<LoginDomainState.ForgotPassword>().passwordState as ForgotPasswordState.Verify
        val reset = verify.registerData
        assertEquals("anna@example.com", verify.email)
        // A new code requested at once is refused with PASSWORD_RESET_TOO_MANY_NEW_CODE_REQUEST.
        call { retrievePasswordVerifyCode(reset, "anna@example.com") }
        expect<LoginDomainState.ForgotPassword> {
            it.loginStateErrorBlock.error == InternalErrorResult.PASSWORD_RESET_TOO_MANY_NEW_CODE_REQUEST
        }
        // Each attempt passes the Verify state's own e-mail, remainsSeconds and spamTimeStart, as
        // the Verify screen would.
        val confirm = { code: String? ->
            call { confirmResetPasswordVerifyCode(reset, code, verify.email, verify.remainsSeconds, verify.spamTimeStart) }
        }
        confirm("x")
        expect<LoginDomainState.ForgotPassword> {
            it.passwordState is ForgotPasswordState.Verify &&
                it.loginStateErrorBlock.error == InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_IS_INVALID
        }
        val code = server.lastVerificationCode(reset!!.id)
        // The right code moves the state to ChangePassword carrying that code. Back returns to a
        // state equal to verify.
        confirm(code)
        expect<LoginDomainState.ForgotPassword> { (it.passwordState as? ForgotPasswordState.ChangePassword)?.code == code }
        back()
        expect<LoginDomainState.ForgotPassword> { it.passwordState == verify }
        // Confirming again reaches ChangePassword before resetPassword, as the screen order needs.
        confirm(code)

        call { resetPassword(reset, "anna-new-pass", code!!, verify.email, verify.remainsSeconds, verify.spamTimeStart) }
        val done = expect<LoginDomainState.CredentialsTypeSelection>()
        // After the reset, the credential-type screen shows PASSWORD_UPDATED, and the new password
        // logs in.
        assertEquals(InfoMessageType.PASSWORD_UPDATED, done.infoMessage?.type)
        logIn("anna", "anna-new-pass")
        expect<ChooseProfile>()
    }

    @Test
    fun backStepsToThePreviousScreenAndAGuestLeavesLogin() {
        startAsGuest()
        val selectCredential = LoginAction.UpdateModelAction(NavigationItems.LOGIN_SELECT_CREDENTIAL, NavigationItems.HOME)
        // The navigation goes through MasterBrain, a suspend step, so it runs through call. It
        // opens login on the select-credential screen from HOME.
        call { masterBrain.onAction(BrainAction.NavigateAction(NavigationItems.HOME, NavigationItems.LOGIN_SELECT_CREDENTIAL, NavigationItems.LOGIN, selectCredential)) }
        expectApp { it is AppState.LoginState }
        expect<CredentialUsPsw>()

        send(LoginAction.SelectLinkCodeStateAction)
        expect<LoginDomainState.CredentialLink>()
        back()
        expect<CredentialUsPsw>()
        send(LoginAction.ForgotPasswordAction(ForgotPassword.SelectBeginStateAction))
        expect<LoginDomainState.ForgotPassword>()
        call { setupForgotPasswordVerifyState() }
        back()
        // Back from the reset's Verify returns to its Begin, and back again leaves the reset for
        // the credentials on the Email sub-state.
        expect<LoginDomainState.ForgotPassword> { it.passwordState is ForgotPasswordState.Begin }
        back()
        expect<CredentialUsPsw> { it.credentialUsPswSubState == CredentialUsPswSubState.Email }
        send(LoginAction.InAppRegistrationAction(InAppRegistration.SelectBeginStateAction))
        expect<LoginDomainState.InAppRegistrationState>()
        back()
        expect<CredentialUsPsw>()
        logIn("ben", "ben-pass")
        expect<LoginDomainState.SecurityCode>()
        back()
        expect<CredentialUsPsw>()

        // Back from the credential screen leaves login for MainState, back at HOME, where the
        // navigation started.
        back()
        expectApp { it is AppState.MainState && it.featureConfig?.currentNavigationDestination == NavigationItems.HOME }
    }

    @Test
    fun spamBlockShowsOnTheScreenUntilItEnds() {
        // acc1 is blocked for 120, so anna's login is refused with SPAM_BLOCK and a spamBlockTime
        // within 1..120.
        server.spamBlockAccount("acc1", 120)
        send(LoginAction.SelectUswPasStateAction())
        expect<CredentialUsPsw>()
        logIn("anna", "anna-pass")
        val blocked = expect<CredentialUsPsw> { it.loginStateErrorBlock.error == InternalErrorResult.SPAM_BLOCK }
        assertTrue(blocked.loginStateErrorBlock!!.spamBlockTime!! in 1..120)

        // OnSpamBlockFinished clears the error block. With the server's limits reset, the same
        // login then reaches the profile choice.
        send(LoginAction.OnSpamBlockFinished)
        expect<CredentialUsPsw> { it.loginStateErrorBlock == null }
        server.resetLimits()
        logIn("anna", "anna-pass")
        expect<ChooseProfile>()
    }

    @Test
    fun eachScreenPickedShowsWhatTheServerAllows() {
        startAsGuest()
        send(LoginAction.SelectUswPasStateAction())
        val credentials = expect<CredentialUsPsw>()
        // The default sub-state is Phone with "+47" and no number.
        assertEquals(CredentialUsPswSubState.Phone("+47", null), credentials.credentialUsPswSubState)
        assertTrue(credentials.isResetPasswordAvailable && credentials.isInAppEnable)
        send(LoginAction.SelectCredentialsTypeStateAction)
        val types = expect<LoginDomainState.CredentialsTypeSelection>()
        // The social-login values compared here are the ones the server replacement sends.
        assertEquals(SocialLoginDto("100200300400", "client-token-1", true), types.socialLoginDto)
        send(LoginAction.SelectLinkCodeStateAction)
        expect<LoginDomainState.CredentialLink>()
    }

    @Test
    fun thePushTokenIsRegisteredForTheLoggedInAccount() {
        startAsGuest()
        // The push-token work is called directly with the use case. The token is recorded against
        // the guest account that startAsGuest logged in.
        runBlocking { sendPushTokenWork("push-token-1", login) }
        assertEquals(setOf("push-token-1"), server.pushTokens("guest"))
    }

    // ---- processError's branches --------------------------------------------------------------------------

    @Test
    fun aWrongPidOpensTheProviderScreenAndAGeoBlockTheErrorState() {
        // An unknown pid opens the PROVIDER screen with WRONG_PID. dora's login instead ends the
        // login in AppState.ErrorState with the geo-block error.
        logIn(pid = "999999")
        assertEquals(InternalErrorResult.WRONG_PID, expect<LoginDomainState.PROVIDER>().loginStateErrorBlock.error)

        logIn("dora", "dora-pass")
        val error = expectApp { it is AppState.ErrorState } as AppState.ErrorState
        assertEquals(InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK, (error.dataResult.requestStatus as RequestStatus.ERROR).internalError)
    }

    @Test
    fun withoutGuestsADeviceWithNoSubscriberAndAGuestLoginOpenTheCredentials() {
        // The setUp graph is stopped before it is replaced, and tearDown then stops the guestless
        // one.
        graph.stop()
        graph = LoginGraph(LoginGraph.guestlessServer())

        start()
        expect<CredentialUsPsw>()
        send(LoginAction.SelectCredentialsTypeStateAction)
        expect<LoginDomainState.CredentialsTypeSelection>()
        // With guest logins off, a guest-mode login from the type selection goes back to the
        // credentials, and no account is tied to the session.
        send(LoginAction.OnLoginAction(validationErrorMessage = null, isGuestMode = true))
        expect<CredentialUsPsw>()
        assertEquals(null, account())
    }
}
