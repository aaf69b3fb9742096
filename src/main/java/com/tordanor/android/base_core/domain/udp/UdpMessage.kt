package com.tordanor.android.base_core.domain.udp

/**
 * A message between the app's devices: a command ("ping", "play"), the device it is for, and what to play.
 */
data class UdpMessage(
    val command: String,
    val deviceInfo: DeviceInfo? = null,
    val media: UdpObject? = null,
)

/**
 * What a "play" message asks the other device to open, and where in it to start.
 */
data class UdpObject(
    val itemId: Int,
    val mediaTitle: String?,
    val startPosition: Long,
    val mediaType: Int,
    val selectedSeasonId: Int?,
    val selectedSeriesId: Int,
    val selectedCatchupChannelId: Int?,
    val selectedCatchupId: Int?,
    val selectedCatchupProgrammeId: Int?,
    val selectItemLogoUrl: String?,
)
