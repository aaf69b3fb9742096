/*
 * Runs the app end to end under Robolectric. Each test points ApiClient at a server through a
 * system property, starts the launcher through StartApp, and then waits for fragments, app states
 * or Compose nodes with StartApp.await. launch creates a local server with guest logins off unless
 * a URL is given. tearDown closes the activities and stops statistics sending and the server, so
 * nothing carries into the next test.
 */
package com.tordanor.android

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.R
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginFragment
import com.tordanor.android.ui_mobile.base_controls.MobileClearFragment
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.MiddlewareServer

/**
 * The app from its launcher, as Android starts it: ApplicationTordanor builds the graph, StartActivity hands over
 * to MobileSingleActivity, which follows the main frame; against the server replacement with guest logins off.
 */
@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * One StartApp per test instance; its Compose rule is exposed as this class's rule so that
     * JUnit applies it.
     */
    private val app = StartApp()
    @get:Rule val rule = app.rule
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only when launch or launchSignedIn creates the server; it stays null for a launch given
     * a bare URL.
     */
    private var server: MiddlewareServer? = null

    @After
    fun tearDown() {
        app.close()
        StatisticEngine.stopStatSending()
        server?.stop()
    }

    private fun launch(url: String? = null): StartApp {
        if (url == null) server = LoginGraph.guestlessServer()
        // Must be set before start() so that the app's client picks it up; a given URL takes
        // precedence over the local server.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, url ?: server!!.baseUrl())
        return app.also { it.start() }
    }

    private fun text(id: Int) = context.getString(id)

    private fun StartApp.submit(user: String, password: String) {
        // Waits for the login fragment first, because logIn's clicks search the Compose tree for
        // the login screen's nodes.
        await("the login screen") { shown() as? MobileLoginFragment }
        logIn(user, password)
    }

    private fun StartApp.expectMain() {
        // Waits for the state first and then the navigation host's fragment; each must appear
        // within await's default 20 s.
        await("the main state") { state() as? AppState.MainState }
        await("the start screen") { shown() as? MobileClearFragment }
    }

    @Test
    fun aFreshInstallShowsTheLoginScreen() {
        val app = launch()
        app.await("the login screen") { app.shown() as? MobileLoginFragment }
        app.await("LoginScreen") { app.node(hasText(text(R.string.submit_btn))) }
        assertEquals(AppState.LoginState::class.java, app.state()!!::class.java)
    }

    @Test
    fun aUserAndPasswordLogInAndTheMainStateShows() {
        val app = launch()
        app.submit("anna", "anna-pass")
        // Clicks the button labelled K, since a profile's button shows its name's initial.
        app.click("K")
        app.expectMain()
        // The session id that the app stored must belong to account acc1 on the server.
        assertEquals("acc1", server!!.sessionAccount(TordanorSharedPreferences(context).getSessionId()))
    }

    @Test
    fun aWrongPasswordShowsTheErrorMessage() {
        val app = launch()
        app.submit("anna", "wrong-pass")
        app.await("the error message") { app.node(hasText("Bad credentials", substring = true)) }
        // A failed login leaves no session that the server links to an account.
        assertEquals(null, server!!.sessionAccount(TordanorSharedPreferences(context).getSessionId()))
    }

    /** The app of a stored valid session of the account. */
    private fun launchSignedIn(account: String): StartApp {
        server = LoginGraph.guestlessServer()
        TordanorSharedPreferences(context).apply {
            // The session is created on the server and saved with the last refresh time set to
            // now.
            saveSessionId(server!!.createSession(account))
            setLastSessionRefreshingTime(System.currentTimeMillis())
        }
        // Passing the URL keeps launch from creating a second server.
        return launch(server!!.baseUrl())
    }

    @Test
    fun aStoredValidSessionOpensTheMainStateWithoutLogin() {
        val app = launchSignedIn("acc1")
        app.expectMain()
        // No login fragment appears in the list of resumed fragments that StartApp records.
        assertEquals(null, app.fragments.firstOrNull { it is MobileLoginFragment })
    }

    /** ben's account has an announcement of its own beside the one for everyone; each shows in a dialog. */
    @Test
    fun theMainStateShowsTheServersAnnouncements() {
        val app = launchSignedIn("acc2")
        app.expectMain()
        val titles = app.await("both announcements") {
            // Polls until exactly two dialogs show, reading each one's AlertDialog title view; a
            // missing title becomes the string "null".
            ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() }.takeIf { it.size == 2 }
        }
        assertEquals(setOf("Maintenance", "Welcome"), titles.toSet())
    }

    /** The server takes the connection and never answers, so the request times out (OkHttp's 10 s). */
    @Test
    fun aServerThatDoesNotAnswerShowsTheConnectionError() {
        // Port 0 lets the OS pick a free port. The socket accepts connections into its backlog but
        // never answers, and use closes it when the test ends.
        ServerSocket(0).use { silent ->
            val app = launch("http://127.0.0.1:${silent.localPort}")
            // Allows 40 s, well above the 10 s timeout, for the error text to become visible.
            val error = app.await("the error text", 40_000) {
                app.host.findViewById<TextView>(com.tordanor.android.ui_mobile.R.id.error_message).takeIf { it.visibility == View.VISIBLE }
            }
            assertEquals(text(com.tordanor.android.base_ui.R.string.error_text_socket_timeout), error.text.toString())
            // Once the error shows, the app's state must be ErrorState.
            assertEquals(AppState.ErrorState::class.java, app.state()!!::class.java)
        }
    }
}
