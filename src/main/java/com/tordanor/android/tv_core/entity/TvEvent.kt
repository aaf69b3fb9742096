package com.tordanor.android.tv_core.entity

import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.tv_core.ChannelCategory
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.TvModel
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme

sealed class TvEvent : Event {
    data class StartEvent(val categories: List<ChannelCategory>, val channels: List<ChannelItem>, val selectedChannel: ChannelItem?) : TvEvent()

    data class StartPipEvent(val channels: List<ChannelItem>?) : TvEvent()

    data class RefreshScreenStateEvent(val navValue: NavigationItems) : TvEvent()

    data class RefreshSelectedChannelEvent(val channelItem: ChannelItem?) : TvEvent()

    /**
     * The channel the remote's digits gave, or null when there is none of that number.
     */
    data class ChannelByNumberEvent(val channelItem: ChannelItem?) : TvEvent()

    /**
     * A page of channels from startPosition, with the key the request gave.
     */
    data class PageContentEvent(val channels: List<ChannelItem>, val startPosition: Int, val validatingKey: String) : TvEvent()

    /**
     * The main screen's rows: each category with its channels.
     */
    data class MainScreenContentEvent(
        val rows: List<Pair<ChannelCategory, List<ChannelItem>>>,
        val isNeedSeeAllButton: Boolean,
        val startPosition: Int,
        val validatingKey: String,
    ) : TvEvent()

    /**
     * The selected channel's programmes that can be watched again, newest first.
     */
    data class SmartCatchupEvent(val programmes: List<CatchupProgramme>) : TvEvent()
}

data class TvModelValue(val model: TvModel, val event: Event)
