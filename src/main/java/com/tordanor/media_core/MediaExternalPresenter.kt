/*
 * Lists the commands a player screen gives the player: starting an item at a position, pausing,
 * continuing, seeking, stopping, choosing tracks, muting and toggling debug views, where the mute
 * calls also say whether the user asked.
 */
package com.tordanor.media_core

import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.media.MediaDataCondition
import com.tordanor.android.base_core.domain.media.Track

/**
 * What the player screens ask of the player.
 */
interface MediaExternalPresenter {
    fun getCurrentMediaCondition(): MediaDataCondition?
    fun startPlaying(playerItem: PlayerItem, seekPosition: Int)
    fun setStartPausedMode()
    fun continuePlaying()
    fun pausePlaying()
    fun seekToPosition(position: Int)
    fun systemStop()
    fun showDebugViews()
    fun hideDebugViews()
    fun selectAudioTrack(track: Track?)
    fun selectSubtitlesTrack(track: Track?)
    fun mute(isUserAction: Boolean)
    fun unMute(isUserAction: Boolean)
}
