/*
 * Hosts a TordanorVideo view in a retained fragment, carrying out the view model's player commands
 * on it and passing its state changes back to the view model. Because the fragment instance
 * survives configuration changes, onViewCreated reuses the existing video and moves it into the
 * newly inflated container. The player is released only in onDestroy. Other screens reach playback
 * through getController, which returns the view model's controller.
 */
package com.tordanor.media_ui.presentation.mobile

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_ui.MediaFragment
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseMvvmFragment
import com.tordanor.media_core.MediaAction
import com.tordanor.media_core.MediaExternalPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_core.MediaPlayerStateListener
import com.tordanor.media_ui.R
import com.tordanor.media_ui.players.DrmResult
import com.tordanor.media_ui.players.MediaListener
import com.tordanor.media_ui.players.TordanorVideo
import com.tordanor.media_ui.players.VideoRestarter
import com.tordanor.media_ui.presentation.mobile.di.MobileMediaFragmentSubcomponent
import com.tordanor.media_ui.presenter.MediaPresenterImpl
import com.tordanor.media_ui.presenter.di.MediaSubcomponent

class MobileMediaFragment : MobileBaseMvvmFragment<MobileMediaViewModel>(), MediaFragment {

    companion object {
        const val FRAGMENT_TAG = "MEDIA_MOBILE"
        const val FRAGMENT_PIP_TAG = "FRAGMENT_PIP_TAG"
    }

    override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.NO_NAVIGATION

    private var tordanorVideo: TordanorVideo? = null
    private var videoReStarter = VideoRestarter()
    private var mediaPlayerStateListener: MediaPlayerStateListener? = null

    private lateinit var container: FrameLayout

    /**
     * The provider is scoped to this fragment, so repeated calls return the same view model
     * instance for as long as the fragment lives.
     */
    override fun provideViewModel(): MobileMediaViewModel = ViewModelProvider(this, viewModelFactory).get(MobileMediaViewModel::class.java)

    override fun provideLayoutId(): Int = R.layout.mobile_media_fragment

    /**
     * The cast fails unless the application is AppTordanor and its media component provides a
     * MobileMediaFragmentSubcomponent.
     */
    override fun injectComponents() {
        (((activity?.application as AppTordanor).subComponents.getMediaComponent() as MediaSubcomponent)
                .provideMobileComponent() as MobileMediaFragmentSubcomponent).inject(this)
    }

    override fun provideOutSideEventManager() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps tordanorVideo and its player alive across configuration
        // changes, while the view is rebuilt in onViewCreated.
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        container = view.findViewById(R.id.tordanor_video_container)

        addTordanorVideo(container)

        // This must run after addTordanorVideo so the restarter gets the instance, not null.
        videoReStarter.setTordanorVideo(tordanorVideo)

        viewModel.setDoPlayerActionListener(object : MediaPresenterImpl.DoPlayerAction {
            // New-URL, continue and pause commands are mapped onto the video, and all other
            // commands are ignored. Nothing happens while no video exists.
            override fun sendPlayerAction(mediaAction: MediaAction) {
                when (mediaAction.playerAction) {
                    MediaAction.PlayerCommand.START_NEW_URL -> {
                        SPlog.d("NewURL", " MediaAction.PlayerCommand.START_NEW_URL ")
                        tordanorVideo?.playUrl(
                                url = mediaAction.url,
                                mediaId = mediaAction.mediaId,
                                mediaStatisticsType = mediaAction.mediaStatisticsType,
                                drm = mediaAction.drm,
                                item = mediaAction.playerItem,
                                analyticsInfo = mediaAction.analyticsInfo
                        )
                    }
                    MediaAction.PlayerCommand.CONTINUE_OLD_URL -> {
                        tordanorVideo?.continueVideo(mediaAction.analyticsInfo)
                    }
                    MediaAction.PlayerCommand.PAUSE -> {
                        tordanorVideo?.pauseVideo(mediaAction.analyticsInfo)
                    }
                    else -> {
                    }
                }
            }
        })
        tordanorVideo?.setMediaListener(object : MediaListener {
            // The DRM result is dropped; only the state, the error message and the track map reach
            // the view model.
            override fun refreshMediaModel(
                    playerState: MediaModel.PlayerState,
                    errorMessage: String?,
                    tracksMap: HashMap<TrackType, MutableList<Track>>?,
                    drmResult: DrmResult?
            ) {
                viewModel.refreshMediaModel(playerState, errorMessage, tracksMap)
            }
        })
        SPlog.d("Player", "MediaViewModel $viewModel")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers registered with this fragment as lifecycle owner are removed, so a later view
        // does not receive duplicate updates.
        viewModel.linkMediaModelLiveData().removeObservers(this)
    }

    /**
     * The first call creates the video with the application context. Later calls expect the video
     * to still sit in the previous container and detach it from there; the cast throws if it has
     * no parent.
     */
    private fun addTordanorVideo(container: ViewGroup) {
        if (tordanorVideo == null) {
            tordanorVideo = TordanorVideo(activity?.applicationContext!!)
        } else {
            (tordanorVideo?.parent as ViewGroup).removeView(tordanorVideo)
        }
        container.addView(tordanorVideo)
    }

    fun getController(): MediaExternalPresenter {
        return viewModel.getMediaController()
    }

    override fun onDestroy() {
        super.onDestroy()
        SPlog.d("Player", "OnDestroy")
        // Releasing the player and clearing the field means a new fragment instance creates a
        // fresh video.
        tordanorVideo?.releasePlayer()
        tordanorVideo = null
    }

    fun setMediaPlayerStateListener(mediaPlayerStateListener: MediaPlayerStateListener?) {
        this.mediaPlayerStateListener = mediaPlayerStateListener
    }
}
