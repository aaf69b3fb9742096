/*
 * Exercises the mobile settings screen reached through the launcher's navigation menu, against a
 * local server. start picks a server with or without guest logins, publishes its URL and starts
 * the app. logIn signs anna in and picks a profile. openSettings dismisses the announcement dialog
 * and taps Settings in the menu. Tests check which cards show for an account or a guest and with
 * QR login on or off, as well as logout, change of provider, the list's placement and the
 * camera-permission dialog. The last test turns on leanback to open the TV host and its apps grid
 * instead.
 */
package com.tordanor.android.settings_ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.StartActivity
import com.tordanor.android.StartApp
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.R as LoginR
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginFragment
import com.tordanor.android.settings_ui.presentation.mobile.MobileSettingsFragment
import com.tordanor.android.ui_stb.StbSingleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.MiddlewareServer

/** Settings reached from the launcher through the navigation menu, against the server replacement; and the TV box. */
@RunWith(RobolectricTestRunner::class)
class MobileSettingsFromLauncherTest {
    private val app = StartApp()
    @get:Rule val rule = app.rule
    /**
     * The Application context is taken here so shadowOf(context) below gives the application's
     * shadow for permissions and started activities.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = TordanorSharedPreferences(context)
    /**
     * lateinit because each test chooses its server; tearDown stops it, so every test must assign
     * it before ending.
     */
    private lateinit var server: MiddlewareServer

    @After
    fun tearDown() {
        app.close()
        StatisticEngine.stopStatSending()
        server.stop()
    }

    private fun start(guests: Boolean = false) {
        // Guests on gives a plain server on port 0; otherwise the guestless server is used.
        server = if (guests) MiddlewareServer.start(0, null) else LoginGraph.guestlessServer()
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        app.start()
    }

    private fun logIn() {
        start()
        // Waits for the mobile login fragment before typing; "K" then picks a profile by its shown
        // label.
        app.await("the login screen") { app.shown() as? MobileLoginFragment }
        app.logIn("anna", "anna-pass")
        app.click("K")
    }

    /** Waits for the main state and the announcement for everyone, closes it, taps Settings in the navigation menu and returns the settings screen. */
    private fun openSettings(): MobileSettingsFragment {
        // The announcement is awaited only after the main state, then closed with its positive
        // button before the menu is searched.
        app.await("the main state") { app.state() as? AppState.MainState }
        (app.await("the announcement") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val menu = app.host.findViewById<ViewGroup>(com.tordanor.android.ui_mobile.R.id.navigation_menu)
        // Each menu child is cast to TextView, so a child of another type fails the test.
        app.await("the menu's Settings") { (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.firstOrNull { it.isShown && it.text == "Settings" } }.performClick()
        return app.await("the settings screen") { app.shown() as? MobileSettingsFragment }
    }

    /**
     * Looks the id up under the fragment's root view; requireView throws if the view is not
     * created.
     */
    private fun MobileSettingsFragment.view(id: Int): View = requireView().findViewById(id)

    private fun expectLogin() = app.await("the login screen") { app.shown() as? MobileLoginFragment }

    /**
     * Waits for a Compose node whose text contains the resource string; substring matching lets
     * the node hold more text.
     */
    private fun login(id: Int) = context.getString(id).let { text -> app.await(text) { app.node(hasText(text, substring = true)) } }

    /**
     * Screen-space rect of the view; one at (0, 120) sized 300×50 gives Rect(0, 120, 300, 170).
     */
    private fun View.screen(): Rect = IntArray(2).let { getLocationOnScreen(it); Rect(it[0], it[1], it[0] + width, it[1] + height) }

    @Test
    fun settingsOpensFromTheMenuWithItsCardsAndNoQrCardWhileQrLoginIsOff() {
        logIn()
        app.await("the main state") { app.state() as? AppState.MainState }
        // Saved after the main state but before the screen is opened, so the setting is in place
        // when settings is built.
        prefs.saveIsLoginByQREnabled(false)
        val settings = openSettings()
        assertEquals(View.VISIBLE, settings.view(R.id.mobile_settings_account_information_card_view).visibility)
        assertEquals(View.VISIBLE, settings.view(R.id.mobile_settings_logout_button).visibility)
        assertEquals(View.GONE, settings.view(R.id.mobile_settings_scan_qr_view).visibility)
    }

    /** The guest's sign-in button opens the sign-in screen, where anna signs in to her account. */
    @Test
    fun theGuestHasNoQrCardAndItsSignButtonOpensTheSignInScreen() {
        openGuestSignIn()
        app.logIn("anna", "anna-pass")
        app.click("K")
        val account = openSettings()
        // The session now belongs to acc1 rather than the guest.
        assertEquals("acc1", server.sessionAccount(prefs.getSessionId()))
        assertEquals(View.VISIBLE, account.view(R.id.mobile_settings_account_information_card_view).visibility)
        assertEquals(View.VISIBLE, account.view(R.id.mobile_settings_logout_button).visibility)
        assertEquals(View.GONE, account.view(R.id.mobile_sign_btn).visibility)
    }

    /** The system's back on the guest's sign-in screen returns to Settings, still as the guest, with no announcement again. */
    @Test
    fun backFromTheGuestsSignInScreenReturnsToSettings() {
        openGuestSignIn()
        // Back goes through the host activity, as a system back would.
        app.host.onBackPressed()
        app.await("the settings screen") { app.shown() as? MobileSettingsFragment }
        assertEquals("guest", server.sessionAccount(prefs.getSessionId()))
        // An await that gives up after 2_000 ms becomes null through runCatching, so the test
        // passes when no dialog shows within that time.
        assertNull(runCatching { app.await("an announcement", 2_000) { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing } } }.getOrNull())
    }

    /** Settings as the guest (no QR card), its sign-in button tapped: the sign-in screen shows. */
    private fun openGuestSignIn() {
        start(guests = true)
        app.await("the main state") { app.state() as? AppState.MainState }
        // QR login is turned on, yet the guest's settings must still hide the QR card.
        prefs.saveIsLoginByQREnabled(true)
        val settings = openSettings()
        assertEquals(View.GONE, settings.view(R.id.mobile_settings_scan_qr_view).visibility)
        settings.view(R.id.mobile_sign_btn).performClick()
        expectLogin()
        // The email tab's text marks that the sign-in screen is shown.
        login(LoginR.string.mob_login_by_email_tab)
    }

    /** The device is no longer the account's, so login shows the sign-in screen. */
    @Test
    fun logoutAfterItsDialogEndsTheSessionAndOpensLogin() {
        logIn()
        val settings = openSettings()
        // Read before logout, since logout clears the stored id.
        val session = prefs.getSessionId()
        settings.view(R.id.mobile_settings_logout_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        expectLogin()
        login(LoginR.string.mob_login_by_email_tab)
        assertNull(server.sessionAccount(session))
    }

    /** The provider ID screen checks that an ID is entered; anna's provider ID leads on to her profiles. */
    @Test
    fun changeProviderOpensTheProviderIdScreen() {
        logIn()
        openSettings().view(R.id.mobile_settings_change_provider_card_view).performClick()
        expectLogin()
        login(LoginR.string.login_provider_description)
        // The first node that accepts text is the provider ID field; !! fails the test if there is
        // none.
        val field = app.node(hasSetTextAction())!!
        // Submitting the empty field must bring up the missing-pid message.
        field.performImeAction()
        login(LoginR.string.login_not_valid_pid_message)
        // anna's provider ID leads on to the profile choice.
        field.performTextInput("100001")
        app.click(context.getString(LoginR.string.login_next_submit))
        login(LoginR.string.login_choose_profile_title)
    }

    /** The logo's placeholder keeps the first card below the host's logo; the list ends above the navigation menu. */
    @Test
    fun theSettingsListLiesBetweenTheLogoAndTheMenu() {
        logIn()
        val settings = openSettings()
        val logo = app.host.findViewById<View>(com.tordanor.android.ui_mobile.R.id.app_logo_layout)
        val card = settings.view(R.id.mobile_settings_account_information_card_view)
        // Before layout the height is 0 and the rect would be empty, so the comparison waits for a
        // measured card.
        app.await("the first card laid out") { card.takeIf { it.height > 0 } }
        assertTrue(card.screen().top >= logo.screen().bottom)
        val logout = settings.view(R.id.mobile_settings_logout_button)
        val menu = app.host.findViewById<View>(com.tordanor.android.ui_mobile.R.id.navigation_menu)
        // Each poll scrolls the logout button's grandparent ScrollView to the bottom, then checks
        // that the button ends at or above the menu's top.
        app.await("the list's end above the menu") {
            (logout.parent.parent as ScrollView).fullScroll(View.FOCUS_DOWN)
            logout.takeIf { it.screen().bottom <= menu.screen().top }
        }
    }

    @Test
    fun theQrCardShowsWhenQrLoginIsOnAndADeniedCameraShowsThePermissionDialog() {
        logIn()
        app.await("the main state") { app.state() as? AppState.MainState }
        prefs.saveIsLoginByQREnabled(true)
        val qr = openSettings().view(R.id.mobile_settings_scan_qr_view)
        assertEquals(View.VISIBLE, qr.visibility)
        // The denied result is fed to the activity by hand, since Robolectric records the request
        // but does not answer it.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        qr.performClick()
        val request = shadowOf(app.host).lastRequestedPermission
        app.host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = app.await("the permission dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(context.getString(R.string.permission_need_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    private fun install(packageName: String, label: String, launcher: String?) {
        // Gives the app a label and a default icon so the grid can show a named tile.
        val info = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label; it.icon = android.R.drawable.sym_def_app_icon }
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
        // A null launcher leaves an installed package with no launcher activity, like Service,
        // which the grid must leave out.
        launcher?.let { addLauncher(ComponentName(packageName, it)) }
    }

    private fun addLauncher(activity: ComponentName) = shadowOf(context.packageManager).apply {
        addActivityIfNotPresent(activity)
        // MAIN plus LAUNCHER is the filter a launcher query matches.
        addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Robolectric's UiModeManager keeps its own mode type whatever the qualifiers, so the TV box is told by leanback.
     * The box has a stored session, so the main frame's main state shows the grid.
     */
    @Test
    fun onATvBoxTheLauncherOpensTheAppsGridOfTheLaunchableAppsButThisOneAndAClickStartsTheChosenApp() {
        // The server is set here without start(), since this test opens the activities itself;
        // tearDown still stops it.
        server = LoginGraph.guestlessServer()
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        install("org.example.player", "Player", "org.example.player.Main")
        install("org.example.notes", "Notes", "org.example.notes.Start")
        install("org.example.service", "Service", null)
        // This app gets a launcher entry too, so the grid's leaving it out is tested.
        addLauncher(ComponentName(context.packageName, StbSingleActivity::class.java.name))
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // A stored session with a refresh time of now, so the app opens straight to the main
        // state.
        prefs.saveSessionId(server.createSession("acc1"))
        prefs.setLastSessionRefreshingTime(System.currentTimeMillis())

        val start = app.open(StartActivity::class.java)
        // StartActivity forwards to the TV host; its intent is then used to open that host.
        val next = shadowOf(start).nextStartedActivity
        assertEquals(StbSingleActivity::class.java.name, next.component!!.className)
        val host = app.open(StbSingleActivity::class.java, next)
        val items = app.await("the apps grid") {
            // Collects the grid's non-empty TextViews, waiting until at least one exists.
            host.findViewById<View>(com.tordanor.android.apps.R.id.stb_apps_screen_apps_list)?.let { grid -> app.textViews(grid).filter { it.text.isNotEmpty() }.takeIf { it.isNotEmpty() } }
        }
        assertEquals(setOf("Player", "Notes"), items.map { it.text.toString() }.toSet())
        (items.first { it.text == "Notes" }.parent as View).performClick()
        // The click on Notes' tile starts the launcher activity registered at install.
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Start"), shadowOf(context).nextStartedActivity.component)
    }
}
