package com.tordanor.media_ui.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.Observer

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.players.exo.Exo2Player
import com.tordanor.media_ui.presenter.MediaPresenterImpl

/**
 * Holds the player of the media screens that do not use the device's default player, so that playback can
 * go on while no screen is bound (background play). The screens bind to it for the player. Started with
 * ACTION_INIT; ACTION_STOP_SERVICE releases the player and stops it, as does the end of the item while no
 * screen is bound.
 */
class TordanorMediaService : Service() {
    private var player: Exo2Player? = null
    private var mediaPresenter: MediaPresenterImpl? = null
    private var isBound = false
    private val binder = TordanorMediaServiceBinder()

    private val mediaModelObserver = Observer<MediaModel> { model ->
        if (model.playerState == MediaModel.PlayerState.ENDED && !isBound) {
            releasePlayer()
            stopSelf()
        }
    }

    inner class TordanorMediaServiceBinder : Binder() {
        val exoPlayerInstance: Exo2Player
            get() = player ?: Exo2Player(applicationContext, showDebugViews = true, isNpawEnable = AppConfigProvider.config.systemProvider.isNPAWEnable())
                .also { player = it }

        /**
         * The presenter of the bound screen; its media model is watched until removeMediaModelObserver.
         */
        fun setPresenter(mediaPresenter: MediaPresenterImpl, playListPresenter: MediaListPresenter?) {
            removeMediaModelObserver()
            this@TordanorMediaService.mediaPresenter = mediaPresenter
            mediaPresenter.linkMediaModelLiveData().observeForever(mediaModelObserver)
        }

        fun removeMediaModelObserver() {
            mediaPresenter?.linkMediaModelLiveData()?.removeObserver(mediaModelObserver)
            mediaPresenter = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_SERVICE) {
            releasePlayer()
            stopSelf()
        } else {
            binder.exoPlayerInstance
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        isBound = true
        return binder
    }

    override fun onRebind(intent: Intent?) {
        isBound = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isBound = false
        return true
    }

    override fun onDestroy() {
        binder.removeMediaModelObserver()
        releasePlayer()
        super.onDestroy()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    companion object {
        const val ACTION_INIT = "com.tordanor.service.MEDIA_SERVICE_INTENT_ACTION_INIT"
        const val ACTION_STOP_SERVICE = "com.tordanor.service.MEDIA_SERVICE_INTENT_ACTION_STOP_SERVICE"
    }
}
