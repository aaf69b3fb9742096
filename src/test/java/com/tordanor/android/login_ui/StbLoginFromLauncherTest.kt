/*
 * Drives the TV box's login screen under Robolectric, from start to the apps grid. Each test
 * points the API client at a local server, starts the app on the television host, and signs in
 * either with a user name and password or with a QR key that the server is told to scan. It then
 * checks the shown grid or message, and looks up the stored session's account on the server. The
 * StartApp instance supplies the JUnit rule and is closed after each test. Statistics sending and
 * the server are stopped after it.
 */
package com.tordanor.android.login_ui

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tordanor.android.StartApp
import com.tordanor.android.apps.StbAppsFragment
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.ui_stb.StbSingleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The TV box's sign-in from the launcher, against the server replacement with guest logins off (QR login on). */
@RunWith(RobolectricTestRunner::class)
class StbLoginFromLauncherTest {
    /**
     * One StartApp per test instance, so the rule JUnit applies and the helper calls below share
     * the same state.
     */
    private val app = StartApp()
    @get:Rule val rule = app.rule
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Made when the test instance is created and stopped in tearDown; start() hands its baseUrl to
     * the app.
     */
    private val server = LoginGraph.guestlessServer()

    @After
    fun tearDown() {
        app.close()
        // Reached statically rather than through app, so closing the app does not cover it.
        StatisticEngine.stopStatSending()
        server.stop()
    }

    private fun start(): StbSingleActivity {
        // Set before startTelevision so the app started next finds this server's address under
        // ApiClient's property.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        return app.startTelevision()
    }

    /**
     * Maps the session id the app stored in shared preferences to the server's account; the
     * blank-password test expects null here because no session was opened.
     */
    private fun account() = server.sessionAccount(TordanorSharedPreferences(context).getSessionId())

    @Test
    fun annaSignsInWithHerUserNameAndPasswordPicksAProfileAndReachesTheAppsGrid() {
        val tv = start()
        app.logInOnTelevision(tv, "anna", "anna-pass")
        // Picks the profile by its shown label; the grid is awaited only after this click.
        app.clickView(tv, "Kids")
        // await polls until the lambda gives non-null, so the safe cast succeeds only once an
        // StbAppsFragment is the shown screen.
        app.await("the apps grid") { app.shown(tv) as? StbAppsFragment }
        assertEquals("acc1", account())
    }

    /** A tile starts its app; the tile of an app removed since the grid was loaded starts nothing. */
    @Test
    fun theAppsGridsTileStartsItsAppAndAGoneAppsTileNothing() {
        // Installed before start so the grid is loaded with these apps.
        app.installExampleApps()
        val tv = start()
        app.logInOnTelevision(tv, "anna", "anna-pass")
        app.clickView(tv, "Kids")
        app.await("the apps grid") { app.shown(tv) as? StbAppsFragment }
        // The tile's view, not its label, takes the click.
        fun clickTile(label: String) = generateSequence(app.await(label) { app.textViews(tv.window.decorView).firstOrNull { it.isShown && it.text == label } } as View) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        // clickTile climbs from the label's TextView through its parents to the first view with a
        // click listener, so the tile rather than its text is clicked.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity pops one queued intent per read, so this drains launches made so far
        // and the next read sees only the tile's.
        while (application.nextStartedActivity != null) continue
        clickTile("Player")
        assertEquals("org.example.player", application.nextStartedActivity?.component?.packageName)
        // The notes app is removed after the grid was loaded, so its tile still shows, but nothing
        // can be started for it.
        shadowOf(context.packageManager).removeActivity(ComponentName("org.example.notes", "Main"))
        shadowOf(context.packageManager).removePackage("org.example.notes")
        clickTile("Notes")
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun aBlankPasswordShowsTheViewModelsMessage() {
        val tv = start()
        // A single space counts as blank: the field message shows and no session reaches the
        // server.
        app.logInOnTelevision(tv, "anna", " ")
        val message = context.getString(R.string.login_not_valid_password_message)
        // Polls the error view until its text equals the resource message, not merely until it is
        // visible.
        app.await("the message") { tv.findViewById<TextView>(R.id.stb_login_error).takeIf { it.text.toString() == message } }
        assertNull(account())
    }

    /** The phone reads the key from the shown image, and the server's test hook scans it for the account. */
    private fun scanTheShownQrCode(tv: StbSingleActivity, account: String) {
        // Chooses QR login by the option's shown text.
        app.clickView(tv, context.getString(R.string.stb_login_select_credential_qr_code))
        val image = app.await("the QR code") { tv.findViewById<ImageView>(R.id.stb_login_qr).takeIf { it.isShown } }
        // Assumes the image view holds a BitmapDrawable; anything else fails the cast.
        val bitmap: Bitmap = (image.drawable as BitmapDrawable).bitmap
        // getPixels with stride equal to the width fills ARGB ints row by row; a 200×200 bitmap
        // gives 40000 entries.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds
        // them to black and white for the reader.
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // PURE_BARCODE tells ZXing the image holds only an unrotated code, so it reads the modules
        // directly without searching for the symbol.
        val key = QRCodeReader().decode(source, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        server.scanQrCode(key, account)
    }

    @Test
    fun theShownQrCodeScannedForAnAccountLogsTheTvBoxIn() {
        val tv = start()
        scanTheShownQrCode(tv, "acc1")
        // After the QR scan the profile list shows; Anna's profile is picked by label.
        app.clickView(tv, "Anna")
        app.await("the apps grid") { app.shown(tv) as? StbAppsFragment }
        assertEquals("acc1", account())
    }

    /** The server refuses carla's empty profile name; the host shows the main frame's error state's message. */
    @Test
    fun anEmptyProfileNameShowsTheErrorsMessage() {
        val tv = start()
        scanTheShownQrCode(tv, "acc3")
        // Waits for the title to become the create-profile title, which is where acc3's login
        // leads.
        app.await("the profile's field") { tv.findViewById<TextView>(R.id.stb_login_title).takeIf { it.text == context.getString(R.string.login_create_profile_title) } }
        // Submits with the profile name left empty.
        app.clickView(tv, context.getString(R.string.submit_btn))
        val message = context.getString(R.string.error_WB0400)
        app.await("the error's message") { app.textViews(tv.window.decorView).firstOrNull { it.isShown && it.text.toString() == message } }
        // The session stays acc3's even though the profile was refused.
        assertEquals("acc3", account())
    }
}
