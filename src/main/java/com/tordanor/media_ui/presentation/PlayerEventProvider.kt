/*
 * Gives a player screen one callback for each player state, each receiving the whole new model so
 * the handler can also read the error text and tracks.
 */
package com.tordanor.media_ui.presentation

import com.tordanor.media_core.MediaModel

/**
 * A player screen's handling of each player state.
 */
interface PlayerEventProvider {
    fun onPlayerIdle(newMediaModel: MediaModel)
    fun onPlayerPrepearing(newMediaModel: MediaModel)
    fun onPlayerPlaying(newMediaModel: MediaModel)
    fun onPlayerStopped(newMediaModel: MediaModel)
    fun onPlayerError(newMediaModel: MediaModel)
    fun onPlayerEnded(newMediaModel: MediaModel)
    fun onPlayerDRMError(newMediaModel: MediaModel)
}
