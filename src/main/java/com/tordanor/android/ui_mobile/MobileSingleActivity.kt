package com.tordanor.android.ui_mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.cast.framework.CastSession
import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.MainFrameAction
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainValue
import com.tordanor.android.base_core.domain.main_frame.MainFrameEvent
import com.tordanor.android.base_core.domain.main_frame.NavigationBarItems
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.KeepStateNavigator
import com.tordanor.android.base_ui.MediaFragment
import com.tordanor.android.base_ui.OutsidePipManager
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.MobileChatProvider
import com.tordanor.android.base_ui.mobile.MobileMediaFragmentProvider
import com.tordanor.android.base_ui.mobile.MobileRouter
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.ui_mobile.base_controls.MobileBaseActivity
import com.tordanor.android.ui_mobile.di.MobileMainFrameSubComponent
import com.tordanor.media_ui.presentation.mobile.MobileMediaFragment

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The phone host. It starts the main frame and follows its state: each state shows its item's screen when the
 * graph has one (login opens the login screen), else the empty start screen; the error state shows the error's
 * message; the logo, app name and version follow the item; the server's announcements show once the main state is
 * reached after a login or a stored session; the gathered viewing statistics are stored when it stops. Its navigation menu lists the sections that have a
 * screen in the graph, while the main frame lets it show. The first main state selects the start channel. It
 * starts the PiP player for a player screen, and holds the phone's media fragment.
 */
class MobileSingleActivity : MobileBaseActivity(), MobileRouter, OutsidePipManager, MobileMediaFragmentProvider {
    private lateinit var navController: NavController
    private lateinit var mobileActivityViewModel: MobileMainFrameViewModel
    private var outSideEventManager: OutSideEventManager? = null
    private var currentNavItem: NavigationItems? = null
    private var errorMessage: TextView? = null
    private var navigationMenu: LinearLayout? = null
    private var isStartChannelSelected = false
    private var announcementsSession: String? = null
    private var shownAnnouncements: MainFrameEvent.AnnouncementsEvent? = null

    internal var appLogoLayout: View? = null
    internal var appName: View? = null
    internal var appVersion: TextView? = null

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var preferences: TordanorSharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(getThemeByAppThemeItem(AppConfigProvider.config.selectedAppTheme))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ((application as AppTordanor).subComponents.getMainFrameComponents().provideMobileComponent() as MobileMainFrameSubComponent).inject(this)
        mobileActivityViewModel = ViewModelProvider(this, viewModelFactory)[MobileMainFrameViewModel::class.java]

        appLogoLayout = findViewById(R.id.app_logo_layout)
        appName = findViewById(R.id.app_name)
        appVersion = findViewById(R.id.app_version)
        appVersion?.text = BuildConfig.VERSION_NAME
        errorMessage = findViewById(R.id.error_message)

        val navHostFr = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFr.navController
        // Added before setGraph, which resolves each destination's navigator.
        navController.navigatorProvider.addNavigator(KeepStateNavigator(this, navHostFr.childFragmentManager, R.id.nav_host_fragment, true))
        navController.setGraph(R.navigation.mobile_main_graf)
        setupNavigationMenu()

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                mobileActivityViewModel.linkAppState().collect {
                    val event = it.event
                    if (event == MainFrameEvent.AppStateChangedEvent) showState(it)
                    else if (event is MainFrameEvent.AnnouncementsEvent && event !== shownAnnouncements) showAnnouncements(event)
                }
            }
        }
        if (savedInstanceState == null) {
            mobileActivityViewModel.onAction(MainFrameAction.PreStartAction)
            mobileActivityViewModel.onAction(MainFrameAction.StartAction)
        }
    }

    /** The gathered viewing statistics are stored, so that the next start sends them if this process ends. */
    override fun onStop() {
        super.onStop()
        StatisticEngine.saveGatheredStat()
    }

    private fun setupNavigationMenu() {
        navigationMenu = findViewById(R.id.navigation_menu)
        val labels = resources.getStringArray(R.array.navigation_bar_items)
        NavigationBarItems.values().filter { hasScreen(getNavigationRoute(it.navigationItem)) }.forEach { item ->
            navigationMenu?.addView(TextView(this).apply {
                text = labels[item.ordinal]
                setPadding(24, 24, 24, 24)
                setOnClickListener { mobileActivityViewModel.onAction(MainFrameAction.ColdNavigationAction(item.navigationItem)) }
            })
        }
    }

    private fun hasScreen(route: Int): Boolean = route != 0 && navController.graph.findNode(route) != null

    private suspend fun showState(value: MainFrameDomainValue) {
        val state = value.model.getDomainState()
        val showMenu = value.model.isNavigationCanBeShow && value.model.isMenuNeedShowByDefault
        navigationMenu?.visibility = if (showMenu) View.VISIBLE else View.GONE
        val message = ErrorMessageUtils.getStateErrorMessage(this, state)
        errorMessage?.text = message.orEmpty()
        errorMessage?.visibility = if (message != null) View.VISIBLE else View.GONE

        if (state is AppState.MainState && !isStartChannelSelected) {
            isStartChannelSelected = true
            mobileActivityViewModel.onAction(MainFrameAction.StartDefaultChannelAction)
        }
        // Once for each session: a return to the main state without a login (a back step out of login) asks for none.
        val session = preferences.getSessionId()
        if (state is AppState.MainState && session != announcementsSession) {
            announcementsSession = session
            mobileActivityViewModel.getAnnouncements()
        }
        val item = state.featureConfig?.currentNavigationDestination.takeIf { state !is AppState.ErrorState }
        currentNavItem = item
        navigateTo(item?.let { getNavigationRoute(it) } ?: 0)
        item?.let { moveToNavigationItemDelayed(0L, it) }
    }

    /** A dialog for each of the server's announcements, with its title and text. */
    private fun showAnnouncements(event: MainFrameEvent.AnnouncementsEvent) {
        shownAnnouncements = event
        event.announcements.announcements.orEmpty().forEach {
            AlertDialog.Builder(this).setTitle(it.title).setMessage(it.text).setPositiveButton(R.string.stb_custom_dialog_ok, null).show()
        }
    }

    /** Shows the route's screen over the start screen, or the start screen alone when the graph has no such screen. */
    private fun navigateTo(route: Int) {
        val start = navController.graph.startDestinationId
        val target = if (hasScreen(route)) route else start
        if (navController.currentDestination?.id == target) return
        if (target == start) navController.popBackStack(start, false)
        else navController.navigate(target, null, NavOptions.Builder().setPopUpTo(start, false).build())
    }

    /** The sections of the navigation bar. */
    internal fun isFeatureMainScreen(item: NavigationItems): Boolean = NavigationBarItems.values().any { it.navigationItem == item }

    override fun hideNavigationMenu() {
        navigationMenu?.visibility = View.GONE
    }

    override fun showNavigationMenu() {
        navigationMenu?.visibility = View.VISIBLE
    }

    override fun hideAppLogo() {
        appLogoLayout?.visibility = View.INVISIBLE
    }

    override fun showAppLogo() {
        appLogoLayout?.visibility = View.VISIBLE
    }

    /** The logo area's right and bottom edges on the screen, where the screens' content may begin. */
    override fun getLogoLocation(isStablePosition: Boolean): IntArray =
        IntArray(2).also { location -> appLogoLayout?.run { getLocationOnScreen(location); location[0] += width; location[1] += height } }

    override fun getChatView(context: Context, onClickListener: View.OnClickListener, scope: CoroutineScope): MobileChatProvider? = null

    override fun setOutSideEventListener(outSideEventManager: OutSideEventManager?) {
        this.outSideEventManager = outSideEventManager
    }

    /** The screen's manager may take the back press; else the host handles it. */
    override fun onBackPressed() {
        if (outSideEventManager?.onBackPressed() != true) super.onBackPressed()
    }

    override fun getRemoteSession(): CastSession? = null

    /** The PiP activity closes on this local broadcast. */
    override fun killPipActivity() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("BG_SHOW_BROADCAST").putExtra(PIP_BROADCAST, FINISH_PIP))
    }

    override fun isFullScreen(): Boolean = false

    override fun getCurrentNavItem(): NavigationItems? = currentNavItem

    override fun getBottomBarHeight(): Int? = null

    /** The PiP activity plays the current selection of the item's section. */
    override fun startOutsidePiPMode(playerItem: PlayerItem) {
        val feature = when (playerItem.mediaStatisticsType) {
            MediaStatisticsType.TV -> NavigationItems.TV_PLAYER
            MediaStatisticsType.CATCHUP -> NavigationItems.CATCH_UP_PLAYER
            MediaStatisticsType.VOD -> NavigationItems.MOVIE_PREVIEW
            MediaStatisticsType.TvSHOW -> NavigationItems.TV_SHOW_PREVIEW
            MediaStatisticsType.LIVE_EVENT -> NavigationItems.LIVE_EVENTS_PREVIEW
            MediaStatisticsType.RADIO -> return
        }
        startActivity(Intent(this, MobilePipActivity::class.java).putExtra(PIP_ACTIVITY_EXTRAS, feature))
    }

    /** The phone's media fragment, added without a view container on first use. */
    override fun provideMediaFragment(): MediaFragment =
        supportFragmentManager.findFragmentByTag(MobileMediaFragment.FRAGMENT_TAG) as? MediaFragment
            ?: MobileMediaFragment().also { supportFragmentManager.beginTransaction().add(it, MobileMediaFragment.FRAGMENT_TAG).commitNow() }

    override fun provideFragmentManager() = supportFragmentManager
}
