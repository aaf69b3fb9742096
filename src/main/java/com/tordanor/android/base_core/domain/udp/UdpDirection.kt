package com.tordanor.android.base_core.domain.udp

/**
 * What another device asks this one to open: a channel, a catch-up programme or a live event.
 */
data class UdpDirection(
    val channelId: Int? = null,
    val catchupChannelId: Int? = null,
    val catchupProgrammeId: Int? = null,
    val itemName: String? = null,
    val logoUrl: String? = null,
    val videoProgress: String? = null,
)
