package com.tordanor.media_ui.presentation

import com.tordanor.android.base_core.domain.bundles.PriceSettings

/**
 * What a player screen's feature tells it of the selected item. An item is by default neither locked nor
 * paid, and has no selected season, episode or catch-up.
 */
interface FeatureDataProvider {
    fun getMediaTitle(): String?
    fun getItemId(): Int
    fun isSelectItemExist(): Boolean
    fun isItemTrailer(): Boolean
    fun isNextItemEnable(): Boolean
    fun isPrevItemEnable(): Boolean
    fun getLatestPosition(): Long?

    fun isItemLocked(): Boolean = false
    fun isItemLockable(): Boolean = false
    fun isPaidItem(): Boolean = false
    fun getPriceSettings(): PriceSettings? = null

    fun getSelectedSeasonId(): Int? = null
    fun getSelectedEpisodeId(): Int? = null
    fun getSelectedCatchupChannelId(): Int? = null
    fun getSelectedCatchupId(): Int? = null
    fun getSelectedCatchupProgrammeId(): Int? = null
}
