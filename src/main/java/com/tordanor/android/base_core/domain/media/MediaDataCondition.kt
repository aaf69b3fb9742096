package com.tordanor.android.base_core.domain.media

/**
 * Where the player is in the item playing, in milliseconds.
 */
class MediaDataCondition(val currentPosition: Long, val duration: Long)
