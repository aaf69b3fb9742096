/*
 * Publishes a MediaSession for the card. Once a bound client calls setPresenter, the service
 * observes that presenter's MediaModel LiveData. On each new model it maps the player state, reads
 * the position and favourite flag, and updates the session's state, title and active flag.
 * Transport callbacks from the session go back into the same presenter. The session is made in
 * onCreate and released in onDestroy.
 */
package com.tordanor.media_ui.service

import android.app.Service
import android.content.Intent
import android.media.MediaMetadata
import android.media.Rating
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.Observer

import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.players.exo.Exo2Player
import com.tordanor.media_ui.presenter.MediaPresenterImpl

/**
 * The TV box's "now playing" card: a media session that shows the bound screen's item (title, favourite)
 * and player state, active while there is something to show; the card's play, pause and stop go to the
 * screen's presenter.
 */
class NowPlayingCardService : Service() {
    /**
     * Created in onCreate; it is released and set to null in onDestroy, after which showState
     * touches nothing.
     */
    private var session: MediaSession? = null
    private var mediaPresenter: MediaPresenterImpl? = null
    private var playListPresenter: MediaListPresenter? = null
    private val binder = NowPlayingCardServiceBinder()
    /**
     * A single observer instance, so removeObserver can detach exactly the observer that
     * setPresenter attached.
     */
    private val mediaModelObserver = Observer<MediaModel> { showState(it) }

    inner class NowPlayingCardServiceBinder : Binder() {
        /**
         * The card plays nothing itself: it has no player.
         */
        val exoPlayerInstance: Exo2Player? = null

        /**
         * Detaches from the previous presenter first, so switching screens never leaves two
         * LiveData feeding the card. observeForever ignores lifecycles, so
         * removeMediaModelObserver or onDestroy must detach it.
         */
        fun setPresenter(mediaPresenter: MediaPresenterImpl, playListPresenter: MediaListPresenter?) {
            removeMediaModelObserver()
            this@NowPlayingCardService.mediaPresenter = mediaPresenter
            this@NowPlayingCardService.playListPresenter = playListPresenter
            mediaPresenter.linkMediaModelLiveData().observeForever(mediaModelObserver)
        }

        /**
         * Also drops the presenter, so the session callbacks and the title lookup do nothing
         * afterwards.
         */
        fun removeMediaModelObserver() {
            mediaPresenter?.linkMediaModelLiveData()?.removeObserver(mediaModelObserver)
            mediaPresenter = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        session = MediaSession(this, TAG).apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    // While no presenter is bound, the session's play, pause and stop are ignored.
                    mediaPresenter?.continuePlaying()
                }

                override fun onPause() {
                    mediaPresenter?.pausePlaying()
                }

                override fun onStop() {
                    mediaPresenter?.systemStop()
                }
            })
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        binder.removeMediaModelObserver()
        session?.release()
        session = null
        super.onDestroy()
    }

    private fun showState(model: MediaModel) {
        // PREPEARING shows as buffering, STOPPED as paused, and both error states as error; every
        // other state shows as stopped.
        val state = when (model.playerState) {
            MediaModel.PlayerState.PLAYING -> PlaybackState.STATE_PLAYING
            MediaModel.PlayerState.PREPEARING -> PlaybackState.STATE_BUFFERING
            MediaModel.PlayerState.STOPPED -> PlaybackState.STATE_PAUSED
            MediaModel.PlayerState.ERROR, MediaModel.PlayerState.DRM_ERROR -> PlaybackState.STATE_ERROR
            else -> PlaybackState.STATE_STOPPED
        }
        // Without a presenter or data giver, the position is PLAYBACK_POSITION_UNKNOWN; the
        // playback speed is always 1.
        val position = mediaPresenter?.getCurrentMediaCondition()?.getCurrentPosition() ?: PlaybackState.PLAYBACK_POSITION_UNKNOWN
        val list = playListPresenter
        // The item counts as a favourite only when a list presenter is set, supports favourites
        // and reports the current item as one.
        val isFavorite = list != null && list.isFavoritesPropertyExists() && list.serviceIsCurrentItemFavorite()
        session?.apply {
            setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP)
                    .setState(state, position, 1f)
                    .build()
            )
            setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, mediaPresenter?.getCurrentPlayerItem()?.videoName)
                    .putRating(MediaMetadata.METADATA_KEY_USER_RATING, Rating.newHeartRating(isFavorite))
                    .build()
            )
            // Active for playing, buffering and paused, so a STOPPED model keeps the session
            // active, while error and the other states deactivate it.
            isActive = state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING || state == PlaybackState.STATE_PAUSED
        }
    }

    private companion object {
        const val TAG = "NowPlayingCard"
    }
}
