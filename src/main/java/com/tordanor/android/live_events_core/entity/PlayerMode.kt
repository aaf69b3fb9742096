package com.tordanor.android.live_events_core.entity

/**
 * Whether the player shows a live event as it happens or from an earlier time.
 */
enum class PlayerMode {
    Live,
    Rewind,
}
