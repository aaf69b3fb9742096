package com.tordanor.android.base_core.domain.media

/**
 * Gives the player's position and duration, or null when there is no player.
 */
interface MediaDataHolder {
    fun getCurrentMediaCondition(): MediaDataCondition?
}
