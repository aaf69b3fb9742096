/*
 * Reads live events, their categories and stream URLs from the server with GET calls through
 * ApiClient. The two paged calls decode a private page class and turn it into Content with
 * mapData, which keeps the request's status. The other calls return ApiClient's result unchanged.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.live_events_core.LiveEventsRepository
import com.tordanor.android.live_events_core.entity.LiveEventsRowPagingItem
import java.net.URLEncoder
import javax.inject.Inject

/**
 * The live events of the server, asked afresh each time; nothing is kept.
 */
class LiveEventsRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : LiveEventsRepository {

    override suspend fun getLiveEvents(
        pageNumber: Int,
        pageSize: Int,
        isLoadCategory: Boolean,
        orderBy: String,
        sortBy: String,
        q: String,
        favorite: Boolean,
        status: LiveEventStatus?,
        categoryId: Int?,
    ): DataResult<Content<LiveEvent>> {
        // Only q is URL-encoded, so a space becomes "+". orderBy and sortBy are put in as given.
        // status goes by its enum name, and categoryId is added only when isLoadCategory is true
        // and the id is non-null. For example, page 0, size 20, empty q, favorite false, no status
        // gives "page=0&size=20&orderBy=…&sortBy=…&q=&favorite=false".
        val query = "page=$pageNumber&size=$pageSize&orderBy=$orderBy&sortBy=$sortBy" +
            "&q=${URLEncoder.encode(q, "UTF-8")}&favorite=$favorite" +
            (status?.let { "&status=${it.name}" } ?: "") +
            (categoryId?.takeIf { isLoadCategory }?.let { "&categoryId=$it" } ?: "")
        return apiClient.get("/api/live-events?$query", EventsPage::class.java)
            .mapData { it?.let { page -> Content(page.first, page.last, page.content, page.number, page.totalElements) } }
    }

    /**
     * The same page mapping as getLiveEvents, with category rows as content.
     */
    override suspend fun getLiveEventCategories(pageNumber: Int, pageSize: Int): DataResult<Content<LiveEventsRowPagingItem>> =
        apiClient.get("/api/live-events/categories?page=$pageNumber&size=$pageSize", CategoriesPage::class.java)
            .mapData { it?.let { page -> Content(page.first, page.last, page.content, page.number, page.totalElements) } }

    override suspend fun getLiveEventUrl(id: Int): DataResult<MediaUrl> =
        apiClient.get("/api/live-events/url?liveEventId=$id", MediaUrl::class.java)

    /**
     * startTime is sent as given, with no unit conversion here.
     */
    override suspend fun getLiveEventRewindUrl(id: Int, startTime: Long): DataResult<MediaUrl> =
        apiClient.get("/api/live-events/rewind-url?liveEventId=$id&startTime=$startTime", MediaUrl::class.java)

    /**
     * Only the id of the passed event is used; the returned event is the server's current copy.
     */
    override suspend fun updateSingleLiveEvent(liveEvent: LiveEvent): DataResult<LiveEvent> =
        apiClient.get("/api/live-events/item?liveEventId=${liveEvent.id}", LiveEvent::class.java)

    /**
     * A page of events as GET /api/live-events sends it; number counts from 0.
     */
    private class EventsPage(
        @SerializedName("first") val first: Boolean? = null,
        @SerializedName("last") val last: Boolean? = null,
        @SerializedName("content") val content: List<LiveEvent>? = null,
        @SerializedName("number") val number: Int? = null,
        @SerializedName("totalElements") val totalElements: Int? = null,
    )

    /**
     * The same fields as EventsPage, but its content is category rows.
     */
    private class CategoriesPage(
        @SerializedName("first") val first: Boolean? = null,
        @SerializedName("last") val last: Boolean? = null,
        @SerializedName("content") val content: List<LiveEventsRowPagingItem>? = null,
        @SerializedName("number") val number: Int? = null,
        @SerializedName("totalElements") val totalElements: Int? = null,
    )
}
