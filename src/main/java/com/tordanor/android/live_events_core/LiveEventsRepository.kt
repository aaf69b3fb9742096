package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus
import com.tordanor.android.live_events_core.entity.LiveEventsRowPagingItem

/**
 * The live events of the server. Pages count from 0.
 */
interface LiveEventsRepository {
    /**
     * A page of the events whose name holds q, of the status (null: any), sorted by sortBy in orderBy order.
     * favorite keeps only the account's own (purchased) events; isLoadCategory keeps only those of the row
     * categoryId.
     */
    suspend fun getLiveEvents(
        pageNumber: Int,
        pageSize: Int,
        isLoadCategory: Boolean,
        orderBy: String,
        sortBy: String,
        q: String,
        favorite: Boolean,
        status: LiveEventStatus?,
        categoryId: Int? = null,
    ): DataResult<Content<LiveEvent>>

    /**
     * A page of the categories the main screen shows as rows.
     */
    suspend fun getLiveEventCategories(pageNumber: Int, pageSize: Int): DataResult<Content<LiveEventsRowPagingItem>>

    suspend fun getLiveEventUrl(id: Int): DataResult<MediaUrl>

    /**
     * The event's stream from startTime (epoch milliseconds) on.
     */
    suspend fun getLiveEventRewindUrl(id: Int, startTime: Long): DataResult<MediaUrl>

    /**
     * The event as the server now has it for the account, e.g. after a purchase.
     */
    suspend fun updateSingleLiveEvent(liveEvent: LiveEvent): DataResult<LiveEvent>
}
