/*
 * Starts the whole app through StartApp against a server replacement with guest logins off. It
 * then signs in or signs up the way a user would, tapping and typing by on-screen text taken from
 * string resources. The server's base URL goes into ApiClient's system property before the app
 * starts, so the app talks to this test's server. enter waits for a screen's text, fills a field
 * and taps a button. Each test ends by asking the server which account the session id in
 * TordanorSharedPreferences belongs to.
 */
package com.tordanor.android.login_ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.StartApp
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Password reset and sign-up by e-mail and by phone from the launcher, against the server replacement with guest logins off. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowsFromLauncherTest {
    private val app = StartApp()
    @get:Rule val rule = app.rule
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test instance gets its own server, which tearDown stops after the app is closed and
     * StatisticEngine's sending has stopped.
     */
    private val server = LoginGraph.guestlessServer()

    @After
    fun tearDown() {
        app.close()
        StatisticEngine.stopStatSending()
        server.stop()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun start() {
        // This must be set before app.start(), since the app reads the server URL from this
        // property.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        app.start()
        // start() returns only once MobileLoginFragment is the screen shown.
        app.await("the login screen") { app.shown() as? MobileLoginFragment }
    }

    /** Waits for the screen's text, then types the value into its field (the one labelled label, if given) and taps the button. */
    private fun enter(screen: String, label: String?, button: Int, value: () -> String) {
        app.await(screen) { app.node(hasText(screen, substring = true)) }
        // With no label, the first node that takes text is used; with one, the node must also
        // carry the label's text. The replacement overwrites whatever the field already holds.
        app.await("the field") { app.node(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label)) }
            .performTextReplacement(value())
        app.click(text(button))
    }

    /** The login screen's sign-up, on its tab. */
    private fun signUp(tab: Int) {
        start()
        app.click(text(R.string.stb_login_sign_up))
        app.await("the sign-up screen") { app.node(hasText(text(R.string.back))) }
        app.click(text(tab))
    }

    private fun account() = server.sessionAccount(TordanorSharedPreferences(context).getSessionId())

    @Test
    fun aPasswordResetTakesTheEmailedCodeAfterAWrongOneAndTheNewPasswordSignsIn() {
        start()
        app.click(text(R.string.mob_login_by_email_tab))
        app.click(text(R.string.reset_password_credentials_hint))
        val email = text(R.string.login_reset_password_email_hint)
        enter(email, email, R.string.submit_btn) { "anna@example.com" }
        val code = { server.lastVerificationCode("anna@example.com") }
        enter(text(R.string.reset_password_verify_hint, "anna@example.com"), text(R.string.code), R.string.login_next_submit) {
            // The wrong code is chosen against the e-mailed one: if the server sent "000000",
            // "111111" is typed, and otherwise "000000". That way it never matches.
            if (code() == "000000") "111111" else "000000"
        }
        // The rejection's text marks the screen, and the real code then goes into the same field.
        enter("The code is not valid", null, R.string.login_next_submit, code)
        val newPassword = text(R.string.login_reset_password_new_password_hint)
        enter(newPassword, newPassword, R.string.submit_btn) { "anna-new-pass" }
        app.click(text(R.string.mob_login_select_credential_username))
        app.logIn("anna", "anna-new-pass")
        app.click("K")
        app.await("the main state") { app.state() as? AppState.MainState }
        assertEquals("acc1", account())
    }

    @Test
    fun aSignUpByEmailShowsTheMalformedEmailsMessageThenTheEmailedCodeLogsTheNewSubscriberInToItsTerms() {
        signUp(R.string.mob_login_by_email_tab)
        val email = text(R.string.login_create_account_email_hint)
        // An address without "@" is refused with the error_WG0024 message before any code is sent.
        enter(email, email, R.string.submit_btn) { "eva.example.com" }
        app.await("the message") { app.node(hasText(text(R.string.error_WG0024), substring = true)) }
        app.click(text(R.string.mob_login_by_email_tab))
        enter(email, email, R.string.submit_btn) { "eva@example.com" }
        enter(text(R.string.login_verify_account_email_sent, "eva@example.com"), text(R.string.code), R.string.login_next_submit) {
            server.lastVerificationCode("eva@example.com")
        }
        app.await("the terms") { app.node(hasText(text(R.string.login_toa_accept))) }
        // Once the terms show, the new subscriber is already logged in as reg1.
        assertEquals("reg1", account())
    }

    @Test
    fun aSignUpByPhoneTakesANewNumberAndItsSmsCodeLogsTheNewSubscriberInToItsTerms() {
        signUp(R.string.mob_login_by_phone_tab)
        val phone = text(R.string.stb_login_hint_phone)
        enter(phone, phone, R.string.submit_btn) { "+4790000777" }
        val code = text(R.string.code)
        // The SMS code is read from the server, since the phone sign-up sends no e-mail.
        enter(code, code, R.string.submit_btn) { server.lastSmsCode("+4790000777") }
        app.await("the terms") { app.node(hasText(text(R.string.login_toa_accept))) }
        assertEquals("reg1", account())
    }
}
