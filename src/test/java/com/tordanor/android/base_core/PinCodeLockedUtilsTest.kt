/*
 * Checks that isLockedChannelEnable is true only for a channel passed to setChannelUnlocked, and
 * that setDefaultLockedValues locks every channel again.
 */
package com.tordanor.android.base_core

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinCodeLockedUtilsTest {
    @After
    fun reset() {
        // PinCodeLockedUtils is a shared object, so an unlock left by one test would carry into
        // the next without this reset.
        PinCodeLockedUtils.setDefaultLockedValues()
    }

    @Test
    fun onlyThePinUnlockedChannelMayPlay() {
        assertFalse(PinCodeLockedUtils.isLockedChannelEnable(7))
        PinCodeLockedUtils.setChannelUnlocked(7)
        assertTrue(PinCodeLockedUtils.isLockedChannelEnable(7))
        assertFalse(PinCodeLockedUtils.isLockedChannelEnable(8))
    }

    @Test
    fun defaultValuesLockEveryChannelAgain() {
        PinCodeLockedUtils.setChannelUnlocked(7)
        PinCodeLockedUtils.setChannelUnlocked(8)
        PinCodeLockedUtils.setDefaultLockedValues()
        assertFalse(PinCodeLockedUtils.isLockedChannelEnable(7))
        assertFalse(PinCodeLockedUtils.isLockedChannelEnable(8))
    }
}
