package com.tordanor.media_ui.presentation

/**
 * Told when the player is muted or unmuted.
 */
interface MediaPlayerControlsListener {
    fun muteOptionChanged(mute: Boolean)
}
