package com.tordanor.android.login_ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.FacebookSdk
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel
import com.tordanor.android.login_ui.presentation.mobile.compose.LoginScreen
import com.tordanor.android.login_ui.presenter.LoginPresenterImpl
import com.tordanor.android.repository.LoginRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * LoginScreen over MobileLoginViewModel, LoginPresenterImpl and LoginUseCase as the app joins them, against the
 * server replacement with guest logins off, so the device starts without a session on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
class MobileLoginScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var graph: LoginGraph
    private val context get() = graph.context

    @Before
    fun setUp() {
        graph = LoginGraph(LoginGraph.guestlessServer())
        FacebookSdk.setApplicationId("100200300400")
        FacebookSdk.setClientToken("client-token-1")
        FacebookSdk.sdkInitialize(context)
        val viewModel = MobileLoginViewModel(LoginPresenterImpl(graph.login))
        rule.setContent {
            LoginScreen(viewModel, null, object : AccessTokenTracker() {
                override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {}
            })
        }
    }

    @After fun tearDown() = graph.stop()

    /** Waits for the login state, then for the screen to show it. */
    private inline fun <reified S : LoginDomainState> expect(crossinline test: (S) -> Boolean = { true }): S =
        graph.expect<S>(test).also { rule.waitForIdle() }

    private fun text(id: Int) = context.getString(id)

    /** The tab rows measure their tabs twice; the first node is the one placed. */
    private fun click(id: Int) = rule.onAllNodesWithText(text(id))[0].performScrollTo().performClick()

    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))

    private fun emailTab() {
        expect<LoginDomainState.CredentialUsPsw> { it.credentialUsPswSubState is CredentialUsPswSubState.Phone }
        click(R.string.mob_login_by_email_tab)
        expect<LoginDomainState.CredentialUsPsw> { it.credentialUsPswSubState == CredentialUsPswSubState.Email }
    }

    private fun submitOnTheEmailTab(user: String, password: String) {
        emailTab()
        field(R.string.mobile_login_hint_username).performTextInput(user)
        field(R.string.stb_login_hint_password).performTextInput(password)
        click(R.string.submit_btn)
    }

    @Test
    fun userAndPasswordLogInAndTheChosenProfileLeavesLogin() {
        submitOnTheEmailTab("anna", "anna-pass")
        expect<LoginDomainState.ChooseProfile>()
        rule.onNodeWithText("K").performScrollTo().performClick()
        graph.expectApp { it is AppState.MainState }
        assertEquals("p2", graph.prefs.getDefaultProfileId())
    }

    @Test
    fun aWrongPasswordShowsTheErrorMessage() {
        submitOnTheEmailTab("anna", "wrong-pass")
        val error = expect<LoginDomainState.CredentialUsPsw> { it.loginStateErrorBlock != null }.loginStateErrorBlock!!
        rule.onNodeWithText(error.errorMessage!!, substring = true).assertExists()
    }

    @Test
    fun anEmptyFieldShowsItsCheckMessage() {
        emailTab()
        field(R.string.mobile_login_hint_username).performTextInput("anna")
        field(R.string.stb_login_hint_password).performImeAction()
        expect<LoginDomainState.CredentialUsPsw> { it.loginStateErrorBlock != null }
        rule.onNodeWithText(text(R.string.login_not_valid_password_message)).assertExists()
        assertEquals(null, graph.server.sessionAccount(graph.prefs.getSessionId()))
    }

    @Test
    fun thePhoneTabSendsACodeAndTheCodeScreenVerifiesIt() {
        val phone = "+4790000001"
        expect<LoginDomainState.CredentialUsPsw> { it.credentialUsPswSubState is CredentialUsPswSubState.Phone }
        field(R.string.stb_login_hint_phone).performTextReplacement(phone)
        click(R.string.submit_btn)
        expect<LoginDomainState.VerifySmsCode>()
        field(R.string.code).performTextInput(graph.server.lastSmsCode(phone))
        click(R.string.submit_btn)
        expect<LoginDomainState.ChooseProfile>()
        assertEquals("acc1", graph.server.sessionAccount(graph.prefs.getSessionId()))
    }

    private fun submitThePhone(phone: String) {
        expect<LoginDomainState.CredentialUsPsw> { it.credentialUsPswSubState is CredentialUsPswSubState.Phone }
        field(R.string.stb_login_hint_phone).performTextReplacement(phone)
        click(R.string.submit_btn)
    }

    /** The number's limit locks Submit while its wait runs, and the screen gets idle with it, also after an edit. */
    @Test
    fun thePhonesCodeLimitLocksSubmitWhileItsWaitRuns() {
        val phone = "+4790000001"
        // Five codes sent to the number earlier within the hour, the most it gets.
        runBlocking { repeat(5) { LoginRepositoryImpl(graph.prefs, ApiClient(graph.prefs)).initLoginViaPhoneNumber("android", phone) } }
        submitThePhone(phone)
        expect<LoginDomainState.CredentialUsPsw> { it.loginStateErrorBlock?.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED }
        rule.onNodeWithText(text(R.string.error_WG0097)).assertExists()
        rule.onAllNodesWithText(text(R.string.submit_btn))[0].assertIsNotEnabled()
        // An edit of the number recomposes the screen; the lock holds.
        field(R.string.stb_login_hint_phone).performTextInput("2")
        rule.onAllNodesWithText(text(R.string.submit_btn))[0].assertIsNotEnabled()
    }

    /** The code's last wrong attempt locks the code screen's buttons while its wait runs, and the screen gets idle with it. */
    @Test
    fun theLastWrongCodeLocksTheCodesButtonsWhileItsWaitRuns() {
        submitThePhone("+4790000001")
        val id = expect<LoginDomainState.VerifySmsCode>().id!!
        // Two wrong codes sent earlier; the third, on the screen, is the last attempt.
        runBlocking { repeat(2) { LoginRepositoryImpl(graph.prefs, ApiClient(graph.prefs)).loginViaPhoneNumber("android", id, "000000", "serial", "mac") } }
        field(R.string.code).performTextInput("000000")
        click(R.string.submit_btn)
        expect<LoginDomainState.VerifySmsCode> { it.loginStateErrorBlock?.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED }
        rule.onAllNodesWithText(text(R.string.stb_login_verify_account_request_new_code))[0].assertIsNotEnabled()
        rule.onAllNodesWithText(text(R.string.submit_btn))[0].assertIsNotEnabled()
    }
}
