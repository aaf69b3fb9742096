/*
 * Declares the contract for driving picture-in-picture: entering it, restarting the outside mode,
 * refreshing its controls, leaving the activity and handling broadcast receivers.
 */
package com.tordanor.android.base_ui

import android.content.BroadcastReceiver

interface PiPModeController {
    /**
     * The three state methods take the same four flags for playback, live content and
     * previous/next availability.
     */
    fun startPiPMode(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean)
    fun restartOutsidePiPMode(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean)
    fun updatePiPModeControls(isPlaying: Boolean, isLive: Boolean, isPrevEnabled: Boolean, isNextEnabled: Boolean)
    fun leavePipActivity()
    fun registerPiPBroadcastReceiver(receiver: BroadcastReceiver)
    fun unregisterPiPBroadcastReceiver(receiver: BroadcastReceiver)
}
