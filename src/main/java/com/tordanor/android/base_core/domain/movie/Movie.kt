package com.tordanor.android.base_core.domain.movie

import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.bundles.PriceSettings
import com.tordanor.android.base_core.domain.bundles.PurchaseInfo

/**
 * latestPosition is where the user stopped watching, in milliseconds.
 */
data class Movie(
    override val id: Int = 0,
    override val name: String? = null,
    val isFavorite: Boolean = false,
    var purchaseInfo: PurchaseInfo? = null,
    val isBlockedByAcl: Boolean = false,
    val priceSettings: PriceSettings? = null,
    val latestPosition: Long? = null,
) : BaseNameEntity
