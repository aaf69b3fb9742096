package com.tordanor.android.base_core.domain.udp

/**
 * Told of each device that answers on the local network.
 */
interface UdpListener {
    fun onDeviceReceived(deviceInfo: DeviceInfo)

    fun onDeviceListReceive(deviceList: List<String>)
}
