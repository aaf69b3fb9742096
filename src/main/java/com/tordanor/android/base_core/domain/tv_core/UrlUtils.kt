package com.tordanor.android.base_core.domain.tv_core

import android.content.Context
import com.tordanor.android.base_core.domain.AppConfigProvider

/**
 * Stream URLs as the server gives them may name the device: {{serial}} and {{mac}} stand for its serial
 * number and MAC address.
 */
object UrlUtils {
    private const val SERIAL = "{{serial}}"
    private const val MAC = "{{mac}}"

    /**
     * The URL with the device's values put in for its placeholders; null stays null.
     */
    fun checkParamsForReplace(context: Context, url: String?): String? {
        var result = url ?: return null
        if (result.contains(SERIAL)) result = result.replace(SERIAL, AppConfigProvider.config.serial)
        if (result.contains(MAC)) result = result.replace(MAC, AppConfigProvider.config.macAddress)
        return result
    }
}
