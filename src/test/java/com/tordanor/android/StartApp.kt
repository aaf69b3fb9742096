package com.tordanor.android

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.SystemClock
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.NavigationBarItems
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.R
import com.tordanor.android.ui_mobile.MobileMainFrameViewModel
import com.tordanor.android.ui_mobile.MobilePipActivity
import com.tordanor.android.ui_mobile.pip.MobilePipFragment
import com.tordanor.android.ui_mobile.MobileSingleActivity
import com.tordanor.android.ui_stb.StbSingleActivity
import com.tordanor.media_ui.service.TordanorMediaService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part: starts the app from its launcher as Android does, follows the activity it starts, and reports
 * each screen reached (activity, fragment, visible texts, a PNG in target/start-app). The tests launch through it
 * too. Run on its own (the normal test run excludes it), against the server replacement with guest logins off:
 * `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.user=anna
 * -Dstart.password=anna-pass [-Dstart.profile=Kids]]` (the profile to choose when the login offers a choice; then
 * the TV PiP player starts on the start channel, and Settings is opened from the menu), or `-Dstart.device=television` (a TV box with the leanback feature and two apps installed,
 * signed in through its own sign-in screen with the same user, password and profile).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RealTimeAudioTrack::class], qualifiers = "w360dp-h800dp") // a common phone's screen
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var host: MobileSingleActivity
    val fragments = mutableListOf<Fragment>()
    private var reported = ""

    private val controllers = mutableListOf<ActivityController<*>>()

    /** Builds the activity as Android starts it for intent, and shows it; close() ends it. */
    fun <A : Activity> open(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** The controller that Android's calls to activity go through. */
    fun controller(activity: Activity): ActivityController<*> = controllers.first { it.get() === activity }

    /** Ends the activities opened, so that none of their screens lives on into the next test. */
    fun close() = controllers.asReversed().forEach { it.close() }

    /** Returns the launcher, which has handed over to the activity it started (the host). */
    fun start(): Activity {
        bindServices()
        val start = open(StartActivity::class.java)
        val next = Robolectric.buildActivity(MobileSingleActivity::class.java, shadowOf(start).nextStartedActivity).also { controllers += it }
        host = next.get()
        host.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) { fragments += f }
        }, true)
        next.setup()
        return start
    }

    /** What Android does on a bind to the player's service: the connection gets the service's binder. */
    private fun bindServices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TordanorMediaService::class.java).setAction(TordanorMediaService.ACTION_INIT),
            ComponentName(app, TordanorMediaService::class.java), Robolectric.setupService(TordanorMediaService::class.java).onBind(null))
    }

    /** A player screen's call: the host starts the PiP activity for the item's section; returns it, shown. */
    fun startPip(type: MediaStatisticsType): MobilePipActivity {
        host.startOutsidePiPMode(PlayerItem("", "", null, null, type, isTimeShifted = false, isNeedAutoPlay = true))
        return open(MobilePipActivity::class.java, shadowOf(host).nextStartedActivity)
    }

    /** The navigation host's screen, or the TV-box host's. */
    fun shown(activity: Activity = host): Fragment? = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.firstNotNullOfOrNull { if (it is NavHostFragment) it.childFragmentManager.primaryNavigationFragment else it.takeIf { activity is StbSingleActivity } }

    fun state(): AppState? =
        ViewModelProvider(host)[MobileMainFrameViewModel::class.java].linkAppState().replayCache.lastOrNull()?.model?.getDomainState()

    fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction? =
        rule.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes(false).isNotEmpty() }?.get(0)

    /** The tab rows measure their tabs twice; the first node is the one placed. */
    fun click(text: String) = await(text) { node(hasText(text)) }.apply {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
    }.performClick()

    /** Enters the user and password on LoginScreen's e-mail tab and submits them. */
    fun logIn(user: String, password: String) {
        click(host.getString(R.string.mob_login_by_email_tab))
        val field = { id: Int -> await(host.getString(id)) { node(hasSetTextAction() and hasText(host.getString(id))) } }
        field(R.string.mobile_login_hint_username).performTextInput(user)
        field(R.string.stb_login_hint_password).performTextInput(password)
        click(host.getString(R.string.submit_btn))
    }

    /** A TV box (the leanback feature): the launcher hands over to the STB host, which is returned, shown. */
    fun startTelevision(): StbSingleActivity {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val start = open(StartActivity::class.java)
        return open(StbSingleActivity::class.java, shadowOf(start).nextStartedActivity)
    }

    /** Two apps with a launcher entry, org.example.player and org.example.notes, labelled Player and Notes. */
    fun installExampleApps() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        listOf("Player", "Notes").forEach { label ->
            val main = ComponentName("org.example.${label.lowercase()}", "Main")
            packageManager.installPackage(PackageInfo().also { info ->
                info.packageName = main.packageName
                info.applicationInfo = ApplicationInfo().also { it.packageName = main.packageName; it.nonLocalizedLabel = label; it.icon = android.R.drawable.sym_def_app_icon }
            })
            packageManager.addActivityIfNotPresent(main)
            packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** The shown view of the activity with the text, clicked. */
    fun clickView(activity: Activity, text: String) =
        await(text) { textViews(activity.window.decorView).firstOrNull { it.isShown && it.text.toString() == text } }.performClick()

    /** Chooses the user name and password on the TV box's sign-in screen, enters them and submits them. */
    fun logInOnTelevision(tv: StbSingleActivity, user: String, password: String) {
        clickView(tv, tv.getString(R.string.mob_login_select_credential_username))
        await("the password field") { tv.findViewById<EditText>(R.id.stb_login_second_field).takeIf { it.isShown } }.setText(password)
        tv.findViewById<EditText>(R.id.stb_login_first_field).setText(user)
        clickView(tv, tv.getString(R.string.submit_btn))
    }

    /**
     * Polls while the main looper runs what the app's threads posted to it, the device's clock goes on (the player's
     * thread waits for it) and the compositions get their frames.
     */
    fun <T : Any> await(what: String, millis: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeByFrame()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    /** The TextViews (buttons too) under view. */
    fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown TextViews' texts, and the texts in the semantics of each composition in the window and the activity's shown dialogs. */
    private fun texts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            texts += node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            node.children.forEach { walk(it) }
        }
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) texts += view.text.toString()
            if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { dialog -> dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.contains(activity) }
            .forEach { walk(it.window!!.decorView) }
        return texts.filter { it.isNotBlank() }
    }

    /** Reports the screen once it has been the same for a second, unless it is the one reported last. */
    fun report(activity: Activity = host) {
        var screen = ""
        var since = System.currentTimeMillis()
        await("a settled screen", 30_000) {
            val now = "${activity::class.simpleName} | ${shown(activity)?.javaClass?.simpleName} | " +
                "${(activity as? MobileSingleActivity)?.let { state()?.javaClass?.simpleName }} | ${texts(activity)}"
            if (now != screen) { screen = now; since = System.currentTimeMillis() }
            screen.takeIf { System.currentTimeMillis() - since > 1_000 }
        }
        if (screen == reported) return
        reported = screen
        val (name, fragment, state, texts) = screen.split(" | ")
        val png = File("target/start-app", "${name}-${System.nanoTime()}.png")
        png.parentFile.mkdirs()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN activity=$name fragment=$fragment state=$state\n  texts=$texts\n  screenshot=${png.absolutePath}")
    }

    /** The PiP window shows the video alone (its drawer stays hidden in PiP mode): the drawer's title and the player are told. */
    private fun reportPip(pip: MobilePipActivity) {
        val fragment = await("the PiP screen") { shown(pip) as? MobilePipFragment }
        val media = await("the PiP's player") { fragment.mediaFragment?.takeIf { it.tordanorVideo?.isReady == true } }
        report(pip)
        val title = fragment.requireView().findViewById<TextView>(com.tordanor.android.vod_ui.R.id.mobile_tv_show_play_fragment_episode_name)
        println("PIP drawer=${fragment.mediaControlDrawer?.getCurrentState()?.getMediaControlsState()} title=${title.text} " +
            "player=${media.provideViewModel().mediaPresenter.linkMediaModelLiveData().value?.playerState} url=${media.tordanorVideo?.url}")
    }

    /**
     * A TV box with two apps: the launcher hands over to the STB host, whose sign-in screen takes the user and password
     * given, then the profile; its grid lists the box's apps.
     */
    private fun runAsTelevision() {
        installExampleApps()
        val tv = startTelevision()
        report(tv)
        val user = System.getProperty("start.user") ?: return
        logInOnTelevision(tv, user, System.getProperty("start.password", ""))
        report(tv)
        System.getProperty("start.profile")?.let { clickView(tv, it); report(tv) }
    }

    @Test
    fun run() {
        val server = LoginGraph.guestlessServer()
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, server.baseUrl())
        if (System.getProperty("start.device") == "television") return runAsTelevision().also { StatisticEngine.stopStatSending(); server.stop() }
        report(start())
        report()
        val user = System.getProperty("start.user")
        if (user != null) {
            logIn(user, System.getProperty("start.password", ""))
            report()
            // A profile's button shows its name's initial.
            System.getProperty("start.profile")?.let { click(it.take(1).uppercase()); report() }
            // The user closes the announcements that the main state shows.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            await("the start channel") { state()?.featureConfig?.currentNavigationDestination?.takeIf { it == NavigationItems.TV_PLAYER } }
            reportPip(startPip(MediaStatisticsType.TV))
            val settings = host.resources.getStringArray(com.tordanor.android.ui_mobile.R.array.navigation_bar_items)[NavigationBarItems.SETTINGS.ordinal]
            await("the menu's $settings") { host.findViewById<ViewGroup>(com.tordanor.android.ui_mobile.R.id.navigation_menu)
                .let { menu -> (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.firstOrNull { it.isShown && it.text == settings } } }
                .performClick()
            report()
        }
        StatisticEngine.stopStatSending()
        server.stop()
    }
}

/**
 * Android's AudioTrack, as the device plays it: what the player writes plays on the device's clock, and stops while the
 * track is paused. Robolectric's counts it played as soon as it is written, so a stream raced to its end within a frame
 * and a pause could find it ended. The launcher's apps (and their tests) run with it.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var playingSince: Long? = null

    private fun playedFrames(): Long = played + (playingSince?.let { (SystemClock.uptimeMillis() - it) * track.sampleRate / 1000 } ?: 0)

    @Implementation
    override fun play() {
        super.play()
        playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        played = getPlaybackHeadPosition().toLong()
        playingSince = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
        playingSince = playingSince?.let { SystemClock.uptimeMillis() }
    }

    /** What was written and its time has come; time while nothing is left to play is not kept for later. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        if (playedFrames() < written) return playedFrames().toInt()
        if (playingSince != null) playingSince = SystemClock.uptimeMillis()
        played = written
        return written.toInt()
    }
}
