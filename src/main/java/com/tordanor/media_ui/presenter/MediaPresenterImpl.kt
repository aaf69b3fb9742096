/*
 * Turns playback requests from screens and services into MediaAction commands, records each one as
 * the last action, and hands it to whichever DoPlayerAction is installed. startPlaying builds the
 * full action for an item (URL, DRM, analytics and seek position) and keeps it as startAction.
 * continuePlaying, pausePlaying, systemStop and the live-stream restart all reuse that action.
 * States flow the other way: the player side calls refreshMediaModel, which publishes a new
 * MediaModel to the LiveData that screens and services observe. continuePlaying does nothing until
 * a start has happened, and setStartPausedMode affects only the next startPlaying.
 */
package com.tordanor.media_ui.presenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.analytics.AnalyticsContentType
import com.tordanor.android.base_core.domain.analytics.PlayerAnalyticsInfo
import com.tordanor.android.base_core.domain.media.MediaDataCondition
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import com.tordanor.media_core.MediaAction
import com.tordanor.media_core.MediaAction.PlayerCommand
import com.tordanor.media_core.MediaExternalPresenter
import com.tordanor.media_core.MediaModel

import javax.inject.Inject

/**
 * The player screens' controller: each call becomes a MediaAction for the screen's DoPlayerAction, which
 * drives the player; the position comes back through the MediaDataGiver and the player's states through
 * refreshMediaModel to the media model's LiveData. The user's mute and debug-view choices are kept.
 */
class MediaPresenterImpl @Inject constructor(
    private val dataSource: MediaRepositoryDataSource,
) : MediaExternalPresenter {

    /**
     * Implemented by the side that owns the player; it receives every command that send passes on.
     */
    interface DoPlayerAction {
        fun sendPlayerAction(mediaAction: MediaAction)
    }

    /**
     * The presenter asks it for the current position only on demand, through
     * getCurrentMediaCondition.
     */
    interface MediaDataGiver {
        fun getCurrentData(): MediaDataCondition
    }

    /**
     * Both stay null until a screen or view model sets them; while doPlayerAction is null,
     * commands are recorded but go nowhere.
     */
    var doPlayerAction: DoPlayerAction? = null
    var mediaDataGiver: MediaDataGiver? = null

    /**
     * Holds only the latest MediaModel. Assigning value is a main-thread operation on LiveData, so
     * refreshMediaModel has to be called there.
     */
    private val mediaModelLiveData = MutableLiveData<MediaModel>()
    private var lastPlayerAction: MediaAction? = null
    /**
     * Holds the action of the latest startPlaying; it is kept across later commands and is never
     * cleared in this class.
     */
    private var startAction: MediaAction? = null
    private var currentPlayerItem: PlayerItem? = null
    /**
     * A one-shot flag: setStartPausedMode sets it, and the next startPlaying consumes and resets
     * it.
     */
    private var isStartPaused = false

    fun getLastPlayerAction(): MediaAction? = lastPlayerAction

    fun getCurrentPlayerItem(): PlayerItem? = currentPlayerItem

    fun linkMediaModelLiveData(): LiveData<MediaModel> = mediaModelLiveData

    /**
     * A live stream that fails is started again after a while.
     */
    fun refreshMediaModel(playerState: MediaModel.PlayerState, errorMessage: String?, tracksMap: HashMap<TrackType, MutableList<Track>>?) {
        // The model is published before any restart is sent, so observers see the ERROR state
        // first.
        mediaModelLiveData.value = MediaModel(playerState, errorMessage, tracksMap)
        val start = startAction
        // Only an error after a TV-typed start triggers a restart; an ERROR after a VOD start, or
        // before any start, just publishes the model. The restart copies the start's URL, id,
        // type, DRM, item and analytics, but does not pass its seekToPosition or playWhenReady.
        if (playerState == MediaModel.PlayerState.ERROR && start != null && start.mediaStatisticsType == MediaStatisticsType.TV) {
            send(MediaAction(PlayerCommand.START_RESTARTER, start.url, start.mediaId, start.mediaStatisticsType, start.drm, start.playerItem, start.analyticsInfo))
        }
    }

    override fun getCurrentMediaCondition(): MediaDataCondition? = mediaDataGiver?.getCurrentData()

    /**
     * Plays the item's URL from seekPosition (ms); after setStartPausedMode it starts paused.
     */
    override fun startPlaying(playerItem: PlayerItem, seekPosition: Int) {
        currentPlayerItem = playerItem
        // A null media URL still leads to a START_NEW_URL action, with a null url and null DRM.
        val mediaUrl = playerItem.getMediaUrl()
        val url = mediaUrl?.getPlaybackUrl()
        val analyticsInfo = PlayerAnalyticsInfo(
            itemId = playerItem.dataId?.toString() ?: "-1",
            contentUrl = url,
            itemName = playerItem.videoName,
            contentType = when (playerItem.mediaStatisticsType) {
                // For the analytics content type, TvSHOW and VOD map to their own types, and any
                // other statistics type counts as TV.
                MediaStatisticsType.TvSHOW -> AnalyticsContentType.TvShow
                MediaStatisticsType.VOD -> AnalyticsContentType.MOVIE
                else -> AnalyticsContentType.TV
            },
            contentOpenFrom = playerItem.dataSourceName,
            isRewind = playerItem.isTimeShifted,
        )
        // A missing dataId gives mediaId 0 here but itemId "-1" in the analytics. playWhenReady is
        // false only when setStartPausedMode was called since the previous start.
        val action = MediaAction(
            PlayerCommand.START_NEW_URL, url, playerItem.dataId?.toInt() ?: 0, playerItem.mediaStatisticsType, mediaUrl?.getDrm(),
            playerItem, analyticsInfo, seekToPosition = seekPosition, playWhenReady = !isStartPaused,
        )
        // The flag is reset before sending, so the paused start applies once and a second
        // startPlaying plays at once.
        isStartPaused = false
        // The action is stored so that continue, pause, stop and the TV restart can reuse this
        // item's data.
        startAction = action
        send(action)
    }

    override fun setStartPausedMode() {
        isStartPaused = true
    }

    /**
     * Continues the item last started; with none, there is nothing to continue.
     */
    override fun continuePlaying() {
        val start = startAction ?: return
        // Resends the start's data as CONTINUE_OLD_URL, without passing its seek position.
        send(MediaAction(PlayerCommand.CONTINUE_OLD_URL, start.url, start.mediaId, start.mediaStatisticsType, start.drm, start.playerItem, start.analyticsInfo))
    }

    /**
     * Pause and stop carry only the analytics of the last start, which are null when there was no
     * start.
     */
    override fun pausePlaying() = send(MediaAction(PlayerCommand.PAUSE, analyticsInfo = startAction?.analyticsInfo))

    override fun seekToPosition(position: Int) = send(MediaAction(PlayerCommand.SEEK_TO_POSITION, seekToPosition = position))

    override fun systemStop() = send(MediaAction(PlayerCommand.STOP, analyticsInfo = startAction?.analyticsInfo))

    override fun showDebugViews() {
        // The choice is saved to the data source first, and is saved even when no player listens.
        dataSource.saveDiagnosticShowPlayerDebugViews(true)
        send(MediaAction(PlayerCommand.SHOW_DEBUG_VIEW))
    }

    override fun hideDebugViews() {
        dataSource.saveDiagnosticShowPlayerDebugViews(false)
        send(MediaAction(PlayerCommand.HIDE_DEBUG_VIEW))
    }

    /**
     * A null track is passed on unchanged inside the action.
     */
    override fun selectAudioTrack(track: Track?) = send(MediaAction(PlayerCommand.SELECT_AUDIO_TRACK, trackAudio = track))

    override fun selectSubtitlesTrack(track: Track?) = send(MediaAction(PlayerCommand.SELECT_SUBTITLES_TRACK, trackSubtitles = track))

    /**
     * Only the user's own choice is kept for the next start.
     */
    override fun mute(isUserAction: Boolean) {
        if (isUserAction) dataSource.saveMutedOption(true)
        send(MediaAction(PlayerCommand.MUTE))
    }

    override fun unMute(isUserAction: Boolean) {
        if (isUserAction) dataSource.saveMutedOption(false)
        send(MediaAction(PlayerCommand.UNMUTE))
    }

    /**
     * Every command goes through here, and each one is recorded as lastPlayerAction even when
     * doPlayerAction is null and nothing receives it.
     */
    private fun send(action: MediaAction) {
        lastPlayerAction = action
        doPlayerAction?.sendPlayerAction(action)
    }
}
