package com.tordanor.android.base_core

import android.os.Build

/**
 * Checks for devices and app ids that need special handling.
 */
object MagicDevicesUtils {
    private const val MODEL_DM21M_003A = "DM21M-003A"

    /**
     * Application ids that get the library when the server does not say whether it is enabled.
     */
    private val libraryWhiteList: Set<String> = emptySet()

    fun isTordanorDM21M_003A(): Boolean = Build.MODEL.equals(MODEL_DM21M_003A, ignoreCase = true)

    fun isLibraryWhiteList(appId: String): Boolean = appId in libraryWhiteList
}
