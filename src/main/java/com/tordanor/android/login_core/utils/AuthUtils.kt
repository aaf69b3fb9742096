package com.tordanor.android.login_core.utils

import java.security.MessageDigest

/**
 * The signature a device that is not a TV box logs in with.
 */
object AuthUtils {
    /**
     * "time.hash": the time, then the hex SHA-256 of "serial:mac:time", so the server can check it.
     * Null without a serial or a MAC address.
     */
    fun getAuthCode(serialUpper: String, macUpper: String, timeMillis: Long): String? {
        if (serialUpper.isEmpty() || macUpper.isEmpty()) return null
        val hash = MessageDigest.getInstance("SHA-256").digest("$serialUpper:$macUpper:$timeMillis".toByteArray())
        return "$timeMillis." + hash.joinToString("") { "%02x".format(it) }
    }
}
