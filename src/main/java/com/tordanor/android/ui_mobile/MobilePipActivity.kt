/*
 * Hosts media playback in its own activity that can shrink into a picture-in-picture window, and
 * acts as the media, PiP, full-screen and router host for fragments shown inside it. onCreate sets
 * up the navigation graph, passes the launching NavigationItems on to the PiP destination and
 * marks the PiP activity as running in the shared view model. Fragments then drive the PiP window
 * through startPiPMode and updatePiPModeControls, whose buttons send ACTION_PIP_CONTROLS
 * broadcasts to a receiver the fragment registers here. Every exit path goes through
 * leavePipActivity, which clears the view-model flags before finishing the task.
 */
package com.tordanor.android.ui_mobile

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.cast.framework.CastSession
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_ui.FullScreenSetter
import com.tordanor.android.base_ui.KeepStateNavigator
import com.tordanor.android.base_ui.MediaFragment
import com.tordanor.android.base_ui.PiPModeController
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.MobileChatProvider
import com.tordanor.android.base_ui.mobile.MobileMediaFragmentProvider
import com.tordanor.android.base_ui.mobile.MobileRouter
import com.tordanor.android.ui_mobile.base_controls.MobileBaseActivity
import com.tordanor.android.ui_mobile.di.MobileMainFrameSubComponent
import com.tordanor.media_ui.presentation.mobile.ACTION_PIP_CONTROLS
import com.tordanor.media_ui.presentation.mobile.CONTROL_TYPE_NEXT
import com.tordanor.media_ui.presentation.mobile.CONTROL_TYPE_PAUSE
import com.tordanor.media_ui.presentation.mobile.CONTROL_TYPE_PLAY
import com.tordanor.media_ui.presentation.mobile.CONTROL_TYPE_PREVIOUS
import com.tordanor.media_ui.presentation.mobile.EXTRA_CONTROL_TYPE
import com.tordanor.media_ui.presentation.mobile.PIP_DATA_OBJECT
import com.tordanor.media_ui.presentation.mobile.REQUEST_NEXT
import com.tordanor.media_ui.presentation.mobile.REQUEST_PAUSE
import com.tordanor.media_ui.presentation.mobile.REQUEST_PLAY
import com.tordanor.media_ui.presentation.mobile.REQUEST_PREVIOUS
import com.tordanor.media_ui.presentation.stb.StbMediaFragment

import java.io.Serializable

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope

const val PIP_BROADCAST: String = "PIP_BROADCAST"
const val FINISH_PIP: String = "FINISH_PIP"
const val PIP_ACTIVITY_EXTRAS: String = "PIP_ACTIVITY_EXTRAS"

/**
 * Implements many router and chrome callbacks as fixed no-op or null results, because this screen
 * has no logo, navigation menu, chat or cast session of its own.
 */
class MobilePipActivity : MobileBaseActivity(), MobileMediaFragmentProvider, PiPModeController, FullScreenSetter, MobileRouter {
    private lateinit var navController: NavController
    private var mainContentContainer: ViewGroup? = null
    private var navHostFragmentView: FragmentContainerView? = null
    private var outSideEventManager: OutSideEventManager? = null
    private lateinit var mobileActivityViewModel: MobileMainFrameViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Created lazily so one instance is shared by the register and unregister calls in onResume
     * and onDestroy. It only reacts when the PIP_BROADCAST extra equals FINISH_PIP, ignoring case.
     */
    private val pipBroadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(localContext: Context?, intent: Intent) {
                intent.getStringExtra(PIP_BROADCAST)?.also {
                    if (it.equals(FINISH_PIP, true)) {
                        leavePipActivity()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView, or the inflated
        // views would not pick it up.
        setTheme(getThemeByAppThemeItem(AppConfigProvider.config.selectedAppTheme))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pip)
        ((applicationContext as AppTordanor).subComponents.getMainFrameComponents().provideMobileComponent() as MobileMainFrameSubComponent).inject(this)
        mobileActivityViewModel = ViewModelProvider(this, viewModelFactory).get(MobileMainFrameViewModel::class.java)

        mainContentContainer = findViewById(R.id.pip_activity_content_container)
        navHostFragmentView = findViewById(R.id.nav_host_fragment_pip)

        val navHostFr = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_pip) as? NavHostFragment
        // Throws if the layout has no NavHostFragment with this id, since the rest of setup needs
        // the controller.
        navController = navHostFr?.navController!!

        val navigator = KeepStateNavigator(this, navHostFr.childFragmentManager, R.id.nav_host_fragment_pip, false)
        // The custom navigator is registered before setGraph so that graph destinations can be
        // resolved through it.
        navController.navigatorProvider.addNavigator(navigator)
        navController.setGraph(R.navigation.mobile_main_graf)

        // Null when the extra is missing or not a NavigationItems; the typed overload is used from
        // Tiramisu on, and a cast before that.
        val feature: NavigationItems? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(PIP_ACTIVITY_EXTRAS, NavigationItems::class.java)
        } else {
            intent.getSerializableExtra(PIP_ACTIVITY_EXTRAS) as? NavigationItems
        }
        // Copies the launch item under PIP_DATA_OBJECT on this activity's own intent, so the PiP
        // destination can read it from there.
        intent.putExtra(PIP_DATA_OBJECT, feature)
        navController.navigate(getNavigationRoute(NavigationItems.MOBILE_PIP_FRAGMENT))
        mobileActivityViewModel.setPipActivityIsRunning(true)
    }

    override fun provideMediaFragment(): MediaFragment {
        // Reuses a media fragment already added under this tag, so repeated calls never create a
        // second one.
        var mediaFragment = supportFragmentManager.findFragmentByTag("FRAGMENT_PIP_TAG") as? MediaFragment
        if (mediaFragment == null) {
            mediaFragment = StbMediaFragment()
            // commitNow makes the headless fragment findable by tag at once, before this method
            // returns it.
            supportFragmentManager.beginTransaction().add(mediaFragment, "FRAGMENT_PIP_TAG").commitNow()
        }
        return mediaFragment
    }

    override fun provideFragmentManager(): FragmentManager {
        return supportFragmentManager
    }

    override fun registerPiPBroadcastReceiver(receiver: BroadcastReceiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Picture-in-picture actions need API 26; on older devices nothing is registered and
            // only a non-fatal error is logged.
            registerReceiver(receiver, IntentFilter(ACTION_PIP_CONTROLS))
        } else QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))
    }

    override fun startPiPMode(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The outside-PiP flag is raised before entering the window so observers see it while
            // the transition happens.
            mobileActivityViewModel.setOutsidePip(true)
            enterPictureInPictureMode(updatePictureInPictureParams(isPlaying, isLive, isPrevEnabled, isNextEnabled))
            setFullScreen()
        } else QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))
    }

    override fun restartOutsidePiPMode(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean) {
        startPiPMode(isPlaying, isLive, isPrevEnabled, isNextEnabled)
    }

    override fun leavePipActivity() {
        // The outside listener is told first, then both view-model flags are cleared, and only
        // then is the task finished and removed from recents.
        outSideEventManager?.onLeaveFragment()
        mobileActivityViewModel.setPipActivityIsRunning(false)
        mobileActivityViewModel.setOutsidePip(false)
        finishAndRemoveTask()
    }

    override fun updatePiPModeControls(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replaces the buttons of a PiP window that is already showing, for example after play
            // state or track availability changes.
            setPictureInPictureParams(updatePictureInPictureParams(isPlaying, isLive, isPrevEnabled, isNextEnabled))
        } else QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))
    }

    override fun unregisterPiPBroadcastReceiver(receiver: BroadcastReceiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unregisterReceiver(receiver)
        } else QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))
    }


    public override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // Runs on each mode change: if the activity is already down to CREATED, meaning stopped
        // and not started, it leaves instead of staying alive in the background.
        mobileActivityViewModel.setPipActivityIsRunning(true)
        if (lifecycle.currentState === Lifecycle.State.CREATED) {
            leavePipActivity()
        }
        if (isInPictureInPictureMode) {
            // Portrait while shrunk and landscape when expanded back to full screen, with the
            // outside-PiP flag following the same switch.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            mobileActivityViewModel.setOutsidePip(true)
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            mobileActivityViewModel.setOutsidePip(false)
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getSerializableExtra(key, T::class.java)
        else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
    }

    /**
     * Always builds exactly three actions so each button keeps its slot; disabled ones get a
     * transparent icon with request code and control type 0. For example, playing VOD with no
     * previous track and a next track gives transparent, pause, next.
     */
    fun updatePictureInPictureParams(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
                .setActions(listOf(
                        if (isPrevEnabled) createRemoteAction(R.drawable.cast_ic_mini_controller_skip_prev, REQUEST_PREVIOUS, CONTROL_TYPE_PREVIOUS) else createRemoteAction(R.drawable.mobile_ic_transparent_for_pip, 0, 0),
                        if (isLive.not()) {
                            if (isPlaying) {
                                createRemoteAction(R.drawable.mobile_media_ic_icon_pause, REQUEST_PAUSE, CONTROL_TYPE_PAUSE)
                            } else createRemoteAction(R.drawable.mobile_media_ic_icon_play, REQUEST_PLAY, CONTROL_TYPE_PLAY)
                        } else createRemoteAction(R.drawable.mobile_ic_transparent_for_pip, 0, 0),
                        if (isNextEnabled) createRemoteAction(R.drawable.cast_ic_mini_controller_skip_next, REQUEST_NEXT, CONTROL_TYPE_NEXT) else createRemoteAction(R.drawable.mobile_ic_transparent_for_pip, 0, 0)))
                .setAspectRatio(Rational(16, 9))
        return builder.build()
    }

    private fun createRemoteAction(iconResId: Int, requestCode: Int, controlType: Int): RemoteAction {
        // The control type in the extra is what the registered ACTION_PIP_CONTROLS receiver reads
        // to tell the buttons apart.
        val intent = Intent(ACTION_PIP_CONTROLS)
                .putExtra(EXTRA_CONTROL_TYPE, controlType)

        // The request code keeps each button's PendingIntent apart; FLAG_UPDATE_CURRENT refreshes
        // the extra when an action is rebuilt with the same code.
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
                this, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return RemoteAction(Icon.createWithResource(this, iconResId), "", "", pendingIntent)
    }

    override fun setFullScreen() {
        // Hides the status and navigation bars, lays content out behind them, and makes swiped-in
        // bars hide again on their own.
        this@MobilePipActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onBackPressed() {
        // Back closes the whole PiP task rather than moving back through the navigation stack.
        leavePipActivity()
    }

    override fun onDestroy() {
        // Matches the local registration made in onResume, so the receiver no longer fires after
        // destroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pipBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * This registration runs on every resume, in place of the earlier one. It is what lets FINISH_PIP reach the
     * activity.
     */
    override fun onResume() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pipBroadcastReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pipBroadcastReceiver, IntentFilter(
                "BG_SHOW_BROADCAST"
            )
        )
        // The running flag is raised again on each resume, as leaving paths may have cleared it.
        mobileActivityViewModel.setPipActivityIsRunning(true)
        super.onResume()
    }

    override fun getRemoteSession(): CastSession? = null

    override fun getBottomBarHeight(): Int? = null

    override fun clearFullScreen() = Unit

    override fun hideAppLogo() = Unit

    override fun showAppLogo() = Unit

    override fun hideNavigationMenu() = Unit

    override fun showNavigationMenu() = Unit

    override fun getChatView(context: Context, onClickListener: View.OnClickListener, scope: CoroutineScope): MobileChatProvider? = null

    override fun getCurrentNavItem(): NavigationItems? = null

    override fun getLogoLocation(isStablePosition: Boolean): IntArray = intArrayOf()

    /**
     * Always reports full screen, matching setFullScreen being applied whenever PiP starts.
     */
    override fun isFullScreen(): Boolean = true

    override fun setOutSideEventListener(outSideEventManager: OutSideEventManager?) {
        // Kept so that leavePipActivity can notify it; passing null removes the listener.
        this.outSideEventManager = outSideEventManager
    }

    override fun killPipActivity() {
        leavePipActivity()
    }
}
