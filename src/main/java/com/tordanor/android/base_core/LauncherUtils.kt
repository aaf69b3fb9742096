package com.tordanor.android.base_core

import java.net.URL

/**
 * URL checks for images and links the app hands on.
 */
object LauncherUtils {
    /**
     * True for a well-formed http or https URL with a host. Nothing is fetched.
     */
    fun urlValidation(url: String): Boolean = try {
        val uri = URL(url).toURI()
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }
}
