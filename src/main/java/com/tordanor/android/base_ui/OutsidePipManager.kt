/*
 * Declares one entry point for starting picture-in-picture from a player item.
 */
package com.tordanor.android.base_ui

import com.tordanor.android.base_core.domain.PlayerItem

interface OutsidePipManager {
    fun startOutsidePiPMode(playerItem: PlayerItem)
}
