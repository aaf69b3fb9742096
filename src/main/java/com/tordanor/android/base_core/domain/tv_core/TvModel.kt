package com.tordanor.android.base_core.domain.tv_core

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType

/**
 * What live TV shows: the screen, the categories and the selected one, the search and the channel played.
 */
class TvModel(private val channelModel: ChannelModel) {
    val allCategory = ChannelCategory()
    var categories: List<ChannelCategory> = emptyList()
    var selectedCategory: ChannelCategory? = allCategory

    /**
     * The channels the selected category last showed.
     */
    var channels: List<ChannelItem> = emptyList()
    var globalTvState: GlobalTvModelState = GlobalTvModelState.PLAYER
    var isNeedRestorePosition = false
    var searchString: String? = null
    val tvPageSize = 20

    /**
     * The screens back leads to, the last one first.
     */
    val backStack = ArrayDeque<NavigationItems>()

    var selectedChannelItem: ChannelItem?
        get() = channelModel.selectedChannelItem
        set(value) {
            channelModel.selectedChannelItem = value
        }

    fun clear() {
        categories = emptyList()
        selectedCategory = allCategory
        channels = emptyList()
        globalTvState = GlobalTvModelState.PLAYER
        searchString = null
        backStack.clear()
        channelModel.clear()
    }

    /**
     * The screen live TV is on and the list it shows.
     */
    sealed class GlobalTvModelState(val navValue: NavigationItems, val type: SourceDataType) {
        object PLAYER : GlobalTvModelState(NavigationItems.TV_PLAYER, SourceDataType.DefaultType)
        object MAIN : GlobalTvModelState(NavigationItems.TV_MAIN_SCREEN, SourceDataType.CategoryType)
        class LIST(type: SourceDataType = SourceDataType.DefaultType) : GlobalTvModelState(NavigationItems.TV_LIST, type)
        object SEARCH : GlobalTvModelState(NavigationItems.TV_SEARCH, SourceDataType.SearchType)
    }
}
