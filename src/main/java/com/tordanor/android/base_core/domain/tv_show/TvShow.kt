/*
 * Defines the TV-show entities (a show, its seasons and its episodes), each given an id and a name
 * through BaseNameEntity, and each holding optional purchase information.
 */
package com.tordanor.android.base_core.domain.tv_show

import com.tordanor.android.base_core.domain.BaseNameEntity
import com.tordanor.android.base_core.domain.bundles.PurchaseInfo

/**
 * Only the show's purchaseInfo is a var, so it can be replaced on an existing instance; a season
 * or an episode needs copy().
 */
data class TvShow(
    override val id: Int = 0,
    override val name: String? = null,
    val isFavorite: Boolean = false,
    var purchaseInfo: PurchaseInfo? = null,
) : BaseNameEntity

data class TvShowSeason(
    override val id: Int = 0,
    override val name: String? = null,
    val purchaseInfo: PurchaseInfo? = null,
) : BaseNameEntity

/**
 * latestPosition is where the user stopped watching, in milliseconds.
 */
data class TvShowEpisode(
    override val id: Int = 0,
    override val name: String? = null,
    val latestPosition: Long? = null,
    val purchaseInfo: PurchaseInfo? = null,
) : BaseNameEntity
