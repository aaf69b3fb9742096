package com.tordanor.android.base_core.qa

import android.graphics.Color

/**
 * Receives the player's QA debug lines, each with the color it is shown in.
 */
interface QADebugMediaEventListener {
    fun onQADebugEvent(text: String, color: Int)

    /**
     * What the player calls; a line without a color is shown in white.
     */
    fun onDebugMediaEvent(text: String, color: Int = Color.WHITE) {
        onQADebugEvent(text, color)
    }
}
