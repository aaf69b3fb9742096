package com.tordanor.media_ui.presentation

/**
 * What a player screen plays. The name is stored as the PiP player type.
 */
enum class PlayerType {
    TV,
    LIVE_EVENTS,
    TV_SHOW,
    MOVIE,
    CATCHUP,
}
