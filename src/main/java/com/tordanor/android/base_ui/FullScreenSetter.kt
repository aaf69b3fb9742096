package com.tordanor.android.base_ui

/**
 * The host activity implements this; the player screens switch the system bars with it.
 */
interface FullScreenSetter {
    fun setFullScreen()

    fun clearFullScreen()
}
