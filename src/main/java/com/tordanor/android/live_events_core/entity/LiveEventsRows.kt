package com.tordanor.android.live_events_core.entity

import com.tordanor.android.base_core.domain.BaseIdEntity

/**
 * A row of the live-events main screen: one category.
 */
data class LiveEventsRowPagingItem(val id: Int, val name: String)

/**
 * A row with the items it shows; the paging keeps rows under the row's id.
 */
data class LiveEventsRowContentItem<T>(val row: LiveEventsRowPagingItem, val items: List<T>) : BaseIdEntity {
    override val id: Int
        get() = row.id
}
