package com.tordanor.android.base_core.domain.udp

/**
 * A device of the app found on the local network, and the address its messages came from.
 */
data class DeviceInfo(
    private val deviceName: String,
    val address: String? = null,
) {
    fun getDeviceName(): String = deviceName
}
