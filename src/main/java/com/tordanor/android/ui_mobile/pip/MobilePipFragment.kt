/*
 * Hosts the picture-in-picture player screen on top of the base player fragment, supplying its
 * layout, view model and player type, and passing item navigation and position queries to the view
 * model. On view creation it reads a feature nav item from the activity intent, hands it to the
 * view model, switches to full screen and PiP mode, starts observing, and only then initializes
 * the view model. Each video event from the view model's PiP flow resets the saved position,
 * refreshes the controls, hands the item to the URL handler, and sets the control mode and header
 * title by media type. Leaving the fragment resets the background player, and destroying it saves
 * position 0.
 */
package com.tordanor.android.ui_mobile.pip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_ui.common.MediaOutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.media.MobileMediaControlDrawer.MediaControlFeatureMode
import com.tordanor.android.ui_mobile.di.pip.MobilePipSubComponent
import com.tordanor.android.vod_ui.R
import com.tordanor.media_ui.presentation.PlayerType
import com.tordanor.media_ui.presentation.mobile.MobileBasePlayerFragment
import com.tordanor.media_ui.presentation.mobile.PIP_DATA_OBJECT

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class MobilePipFragment : MobileBasePlayerFragment<MobilePipViewModel>() {

    private var mediaTitle: TextView? = null
    /**
     * Read once, when the fragment instance is constructed, so a later change to the configured
     * PiP type does not affect an existing fragment.
     */
    private val playerType = getActivityPlayerType()

    override fun getPlayerType(): PlayerType = playerType

    override fun provideViewModel(): MobilePipViewModel {
        return ViewModelProvider(this, viewModelFactory)[MobilePipViewModel::class.java]
    }

    override fun provideLayoutId(): Int = R.layout.mobile_pip_fragment

    override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.MOBILE_PIP_FRAGMENT
    /**
     * The header title shown in this screen is set through changeMediaItemHeaderName, not taken
     * from this empty value.
     */
    override fun getMediaTitle(): String = ""
    override fun getItemId(): Int = -1

    override fun getSelectItemLogoUrl(): String {
        return ""
    }

    override fun isItemTrailer(): Boolean = false

    /**
     * The match is exact and case-sensitive, so any other value, such as "tv" or "SERIES", falls
     * back to MOVIE, the same as the explicit "MOVIE" entry.
     */
    private fun getActivityPlayerType(): PlayerType {
        return when (AppConfigProvider.config.getPipPlayerType()) {
            "LIVE_EVENTS" -> PlayerType.LIVE_EVENTS
            "TV_SHOW" -> PlayerType.TV_SHOW
            "TV" -> PlayerType.TV
            "MOVIE" -> PlayerType.MOVIE
            "CATCHUP" -> PlayerType.CATCHUP
            else -> PlayerType.MOVIE
        }
    }

    override fun provideMediaViews(view: View) {
        fullScreenMediaContainer = view.findViewById(R.id.mobile_tv_show_play_full_screen_container)
        shutter = view.findViewById(R.id.mobile_tv_show_player_video_shutter)
        progress = view.findViewById(R.id.mobile_tv_show_player_video_preloader)
    }

    /**
     * If the drawer or its description container is null, nothing is inflated and mediaTitle stays
     * null, so later header updates only reset settings.
     */
    override fun provideDescriptionViews(view: View) {
        val container = mediaControlDrawer?.descriptionContainer
        if (container !== null) {
            // Inflated without attaching so the layout params come from the container, then added
            // explicitly below.
            val playerInfoLayout = LayoutInflater.from(view.context).inflate(
                R.layout.mobile_tv_show_player_control_info,
                container,
                false
            )
            mediaTitle = playerInfoLayout.findViewById(R.id.mobile_tv_show_play_fragment_episode_name)
            container.addView(playerInfoLayout)

            // The start constraint is cleared before the new one is connected, so the description
            // container is anchored only to the back button's end. The casts throw if
            // controllerFrame is not a ConstraintLayout.
            mediaControlDrawer?.let {
                val constraintSet = ConstraintSet()
                constraintSet.clone(it.controllerFrame as ConstraintLayout)
                constraintSet.clear(it.descriptionContainer.id, ConstraintSet.START)
                constraintSet.connect(
                    it.descriptionContainer.id,
                    ConstraintSet.START,
                    it.backBtn.id,
                    ConstraintSet.END
                )
                constraintSet.applyTo(it.controllerFrame as ConstraintLayout)
            }
        }
    }

    override fun provideOutSideEventManager() {
        // The manager is always assigned, but it reaches the router only when getRouter() is
        // non-null.
        outSideEventManager = object : MediaOutSideEventManager {

            // Runs the interface's default handling first, then resets the background player.
            override fun onLeaveFragment() {
                super.onLeaveFragment()
                resetBackGroundPlayer()
            }

            override fun getCurrentNavItemFromFragment(): NavigationItems {
                return getFragmentNavigationItemIdentification()
            }

            override fun onRestored() {
                mediaFragment?.getController()?.setStartPausedMode()
            }

            // Cast callbacks reuse the ones already held by the base fragment rather than creating
            // new ones.
            override var castRemoteMediaClientStatusCallback: RemoteMediaClient.Callback = castRemoteStatusCallback
            override var castSessionManagerListener: SessionManagerListener<CastSession> = castRemoteSessionManagerListener
        }
        getRouter()?.setOutSideEventListener(outSideEventManager)
    }

    override fun isSelectItemExist(): Boolean = viewModel.isSelectItemExist()

    override fun isNextItemEnable(): Boolean = viewModel.isNextItemEnabled()

    override fun isPrevItemEnable(): Boolean = viewModel.isPrevItemEnabled()

    override fun getLatestPosition(): Long? {
        return viewModel.getLatestPosition()
    }

    /**
     * Progress reports are ignored here, so this screen keeps no position of its own between
     * events.
     */
    override fun updatePlayingPositionEvent(
        currentPosition: Long?,
        videoDuration: Long?,
        isVideoFinished: Boolean
    ) {

    }

    override fun moveToNext() {
        viewModel.moveToNext()
    }

    override fun moveToPrevious() {
        viewModel.moveToPrevious()
    }

    /**
     * The final cast is non-null, so a missing activity, a non-AppTordanor application or any null
     * step throws.
     */
    override fun injectComponents() {
        (((activity
            ?.applicationContext as? AppTordanor)
            ?.subComponents
            ?.getPipComponents()
            ?.providePipComponent()) as MobilePipSubComponent).inject(this)
    }

    /**
     * Requests for a new URL are ignored; URLs arrive only through video events handled in
     * startObserve.
     */
    override fun requestUrl(isNewUrlNeed: Boolean) {}

    override fun isPlayerEnable(): Boolean = true

    override fun onFullScreen() {}

    override fun onSmallScreen() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing extra or a missing intent gives null, which fails the non-null cast; that
        // exception is caught, so currentFeature is null rather than a crash.
        val currentFeature = try {
            activity?.intent?.getSerializableExtra(PIP_DATA_OBJECT) as NavigationItems
        } catch (ex: Exception) {
            null
        }
        // The nav item is set before defineFeatureFlow is called, and observation is launched
        // before initialize().
        viewModel.setCurrentFeatureNavItem(currentFeature)
        viewModel.defineFeatureFlow()
        setupFullScreen(true)
        onEnterPipMode()
        startObserve()
        viewModel.initialize()
    }

    private fun startObserve() {
        // The coroutine lives in the fragment's scope, but collection itself waits until the view
        // lifecycle reaches STARTED, stops when it drops below, and restarts on return.
        // collectLatest cancels a still-running handler when a newer event arrives.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.linkPipEventFlow().collectLatest {
                    when (it) {
                        is CommonEvent.VideoEvent -> {
                            // The stored position is reset to 0 before the new item is handed to
                            // urlHandler.
                            mediaFragment?.saveLatestPosition(0L)
                            updatePipControls()
                            urlHandler(it.playerItem)
                            // The branch value is the header title. If the selected item is null
                            // in a known branch, the header keeps its old text. Other types use
                            // the item's videoName.
                            when (it.playerItem.mediaStatisticsType) {
                                // Example: a TV event whose selectedTvChannel is null switches the
                                // drawer to LIVE mode but produces a null name, so
                                // changeMediaItemHeaderName is not called.
                                MediaStatisticsType.TV -> {
                                    mediaControlDrawer?.changeMediaControlFeatureMode(MediaControlFeatureMode.LIVE)
                                    viewModel.selectedTvChannel?.name
                                }
                                MediaStatisticsType.TvSHOW -> {
                                    mediaControlDrawer?.changeMediaControlFeatureMode(MediaControlFeatureMode.ON_DEMAND)
                                    viewModel.selectedTvShowEpisode?.name
                                }
                                MediaStatisticsType.CATCHUP -> {
                                    mediaControlDrawer?.changeMediaControlFeatureMode(MediaControlFeatureMode.ON_DEMAND)
                                    viewModel.getSelectedProgramme()?.name
                                }
                                MediaStatisticsType.VOD -> {
                                    mediaControlDrawer?.changeMediaControlFeatureMode(MediaControlFeatureMode.ON_DEMAND)
                                    viewModel.selectedMovie?.name
                                }
                                MediaStatisticsType.LIVE_EVENT -> {
                                    mediaControlDrawer?.changeMediaControlFeatureMode(MediaControlFeatureMode.LIVE_EVENT)
                                    viewModel.selectedLiveEvent?.name
                                }
                                else -> it.playerItem.videoName
                            }?.let { mediaName -> changeMediaItemHeaderName(mediaName) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called for every non-null title, so track selections and settings are reset on each new
     * item. If mediaTitle is null, only those resets happen.
     */
    fun changeMediaItemHeaderName(mediaName: String) {
        mediaFragment?.clearTrackSelectionValues()
        mediaControlDrawer?.setDefaultValuesForSettings()
        mediaTitle?.text = mediaName
    }

    override fun onDestroy() {
        // Stores position 0 before super.onDestroy, while mediaFragment is still reachable from
        // this fragment.
        mediaFragment?.saveLatestPosition(0L)
        super.onDestroy()
    }

}
