package com.tordanor.android.base_core

import java.util.concurrent.ConcurrentHashMap

/**
 * Locked channels the user has opened with the PIN in this session. Cold navigation to a section
 * locks them all again.
 */
object PinCodeLockedUtils {
    private val unlockedChannels = ConcurrentHashMap.newKeySet<Int>()

    fun setChannelUnlocked(channelId: Int) {
        unlockedChannels.add(channelId)
    }

    /**
     * True when the locked channel was opened with the PIN and may be played.
     */
    fun isLockedChannelEnable(channelId: Int): Boolean = channelId in unlockedChannels

    fun setDefaultLockedValues() {
        unlockedChannels.clear()
    }
}
