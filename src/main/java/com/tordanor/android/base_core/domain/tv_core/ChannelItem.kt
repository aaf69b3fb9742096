package com.tordanor.android.base_core.domain.tv_core

import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.bundles.PriceSettings

/**
 * A channel as the lists show it.
 */
data class ChannelItem(
    override val id: Int = 0,
    override val name: String? = null,
    val channel: Channel = Channel(),
) : BaseNameEntity

/**
 * A locked channel needs the PIN, one blocked by the ACL may not be watched here, and one with
 * priceSettings is sold.
 */
data class Channel(
    val id: Int = 0,
    val locked: Boolean = false,
    val isBlockedByAcl: Boolean = false,
    val priceSettings: PriceSettings? = null,
)
