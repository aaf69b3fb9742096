package com.tordanor.android.base_core.domain.udp

import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.tordanor.android.base_core.qa.SPlog

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.Executors

/**
 * Talks to the app's other devices on the local network: each UdpMessage goes as JSON in one datagram on
 * PORT, to its device's address or else to the broadcast address of each network the device is on. A device
 * that hears a "ping" answers "pong" with its name; each "pong" heard reaches the listener. One for the app,
 * as one socket listens on PORT.
 */
class UdpEngine {
    private val gson = Gson()
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var socket: DatagramSocket? = null

    @Volatile
    private var listener: UdpListener? = null

    fun setListener(listener: UdpListener) {
        this.listener = listener
        if (socket == null) executor.execute { listen() }
    }

    fun send(message: UdpMessage) {
        executor.execute {
            try {
                val data = gson.toJson(message).toByteArray()
                val targets = message.deviceInfo?.address?.let { listOf(InetAddress.getByName(it)) } ?: broadcastAddresses()
                DatagramSocket().use { out ->
                    out.broadcast = true
                    targets.forEach { out.send(DatagramPacket(data, data.size, it, PORT)) }
                }
            } catch (e: Exception) {
                SPlog.e(TAG, "send ${message.command}: $e")
            }
        }
    }

    private fun broadcastAddresses(): List<InetAddress> = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.interfaceAddresses.mapNotNull { address -> address.broadcast } }

    private fun listen() {
        try {
            val input = DatagramSocket(PORT).also { socket = it }
            val buffer = ByteArray(8192)
            while (!input.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                input.receive(packet)
                val message = gson.fromJson(String(packet.data, 0, packet.length), UdpMessage::class.java) ?: continue
                val sender = packet.address.hostAddress
                when (message.command) {
                    "ping" -> send(UdpMessage("pong", DeviceInfo(Build.MODEL, sender)))
                    "pong" -> message.deviceInfo?.let { device ->
                        mainHandler.post { listener?.onDeviceReceived(DeviceInfo(device.getDeviceName(), sender)) }
                    }
                }
            }
        } catch (e: Exception) {
            SPlog.e(TAG, "listen: $e")
            socket = null
        }
    }

    companion object {
        const val PORT = 47_810
        private const val TAG = "_Udp"
    }
}
