/*
 * Gives the phone player screen a thin view model over one injected MediaPresenterImpl. The screen
 * installs its DoPlayerAction here so that the presenter's commands reach its player, and it feeds
 * the player's states back through refreshMediaModel. It then observes the resulting MediaModel
 * LiveData. Other code controls playback through the same presenter, which getMediaController
 * returns as its MediaExternalPresenter interface.
 */
package com.tordanor.media_ui.presentation.mobile

import androidx.lifecycle.LiveData

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseViewModel
import com.tordanor.media_core.MediaExternalPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.presenter.MediaPresenterImpl

import javax.inject.Inject

/**
 * The phone player screen's model: the presenter that drives its player and the player's states. The
 * screen has no actions or strategies of its own.
 */
class MobileMediaViewModel @Inject constructor(
    private val mediaPresenter: MediaPresenterImpl,
) : MobileBaseViewModel() {

    /**
     * Replaces any listener set before; until one is set, the presenter records commands but they
     * reach no player.
     */
    fun setDoPlayerActionListener(doPlayerAction: MediaPresenterImpl.DoPlayerAction) {
        mediaPresenter.doPlayerAction = doPlayerAction
    }

    fun getMediaController(): MediaExternalPresenter = mediaPresenter

    fun refreshMediaModel(playerState: MediaModel.PlayerState, errorMessage: String?, tracksMap: HashMap<TrackType, MutableList<Track>>?) {
        mediaPresenter.refreshMediaModel(playerState, errorMessage, tracksMap)
    }

    fun linkMediaModelLiveData(): LiveData<MediaModel> = mediaPresenter.linkMediaModelLiveData()

    override fun onAction(action: Action) {}

    override fun setStubStrategy() {}

    override fun setDefaultStrategy() {}
}
