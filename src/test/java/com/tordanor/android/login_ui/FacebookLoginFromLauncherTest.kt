package com.tordanor.android.login_ui

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.MiddlewareServer

/**
 * "Continue with Facebook" from the launcher, against the server replacement with guest logins off. Facebook's own
 * sign-in is not rebuilt: its activity's result, anna's token of the server's data, is handed back as Android would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // on the default 470dp-high screen the login's content lies over the button
class FacebookLoginFromLauncherTest {
    private val app = StartApp()
    @get:Rule val rule = app.rule
    private val server: MiddlewareServer = LoginGraph.guestlessServer()

    @After
    fun tearDown() {
        app.close()
        StatisticEngine.stopStatSending()
        server.stop()
    }

    @Test
    fun continueWithFacebookOpensFacebooksLoginWhoseTokenLogsInAsAnna() {
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        app.start()
        app.await("the login screen") { app.shown() as? MobileLoginFragment }
        app.click(app.host.getString(R.string.login_facebook_button))
        val started = app.await("Facebook's login") { shadowOf(app.host).nextStartedActivity }
        assertEquals(FacebookActivity::class.java.name, started.component!!.className)

        val request = started.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable(LoginFragment.EXTRA_REQUEST, LoginClient.Request::class.java)!!
        val token = AccessToken("social-token-anna", request.applicationId, "anna", request.permissions, null, null,
            AccessTokenSource.WEB_VIEW, null, null, null)
        // The key is LoginFragment.RESULT_KEY, which Kotlin code outside the SDK may not name.
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        shadowOf(app.host).receiveResult(started, Activity.RESULT_OK, result)
        app.click("K")
        app.await("the main state") { app.state() as? AppState.MainState }
        assertEquals("acc1", server.sessionAccount(TordanorSharedPreferences(app.host).getSessionId()))
    }
}
