package com.tordanor.android.base_core.domain.tv_core

import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.bundles.PriceSettings

/**
 * A channel as the lists show it: number is what the remote's digits select, isFavorite the user's mark.
 */
data class ChannelItem(
    override val id: Int = 0,
    override val name: String? = null,
    val channel: Channel = Channel(),
    val number: Int = 0,
    var isFavorite: Boolean = false,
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

/**
 * A group of channels; the server lists the channels of a category by its id, and all of them for ALL_ID.
 */
data class ChannelCategory(val id: Int = ALL_ID, val name: String? = null) {
    companion object {
        const val ALL_ID = 0
    }
}
