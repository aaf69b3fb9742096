package com.tordanor.android.base_core.domain.media

/**
 * Where the player is in the item playing, in milliseconds.
 */
class MediaDataCondition(private val currentPosition: Long, private val duration: Long) {
    fun getCurrentPosition(): Long = currentPosition

    fun getDuration(): Long = duration
}
