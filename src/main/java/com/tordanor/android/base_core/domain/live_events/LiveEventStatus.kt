package com.tordanor.android.base_core.domain.live_events

/**
 * Which live events a list shows: those live now or still to come, or those that have ended.
 */
enum class LiveEventStatus {
    LIVE_SOON,
    PAST,
}
