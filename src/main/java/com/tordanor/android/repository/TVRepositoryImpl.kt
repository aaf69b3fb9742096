/*
 * Fetches channels, categories, catch-ups and stream URLs from the server. It keeps the results in
 * concurrent maps so that later synchronous lookups need no network. Every channel reply passes
 * through store, which builds a ChannelItem and files it in channelsById; loadChannels also
 * replaces the channels list, but only after a successful unfiltered load. initData starts that
 * full load in the caller's scope, and getStartChannelId runs it itself if the list is still
 * empty. Catch-ups are cached per channel id, and a programme refresh attaches its day map only to
 * a catch-up that getAvailableCatchups has already cached.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.bundles.PriceSettings
import com.tordanor.android.base_core.domain.tv_core.Channel
import com.tordanor.android.base_core.domain.tv_core.ChannelCategory
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.base_core.domain.tv_core.TvRewindUrl
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupChannel
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme
import com.tordanor.android.data_net.base.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Keeps in memory the channels and catch-ups the server last gave for the session: the full channel list
 * (a failed load keeps the previous one), every channel loaded by id, and each catch-up with its programmes
 * by channel id.
 */
class TVRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : TVRepository {

    @Volatile
    private var channels: List<ChannelItem> = emptyList()
    /**
     * Grows with every channel seen, from filtered loads and single updates too; entries are
     * overwritten by id and never removed here.
     */
    private val channelsById = ConcurrentHashMap<Int, ChannelItem>()
    /**
     * Keyed by the catch-up's catchupChannel.id, the key used by the programme refresh and the
     * lookup.
     */
    private val catchups = ConcurrentHashMap<Int, CatchupItem>()

    /**
     * When each catch-up programme was last played, by programme id.
     */
    private val recentlyWatchedCatchups = ConcurrentHashMap<Int, Long>()

    /**
     * Fire-and-forget: the result is not returned, so isChannelsEmpty stays true until the load
     * ends, and it stays true if the load fails.
     */
    override fun initData(scope: CoroutineScope) {
        scope.launch { loadChannels("/api/channels", isFullList = true) }
    }

    override fun isChannelsEmpty(): Boolean = channels.isEmpty()

    override suspend fun getStartChannelId(preferredId: Int?): Int? {
        // Loads in place when the list is empty; if that load fails the list stays empty and null
        // is returned.
        if (channels.isEmpty()) loadChannels("/api/channels", isFullList = true)
        val list = channels
        // For example, preferredId 7 with channels [3, 5] gives 3, preferredId 5 gives 5, and an
        // empty list gives null.
        return list.firstOrNull { it.id == preferredId }?.id ?: list.firstOrNull()?.id
    }

    /**
     * A null body or missing content gives an empty list here.
     */
    override suspend fun getChannelCategories(): DataResult<List<ChannelCategory>> =
        apiClient.get("/api/channels/categories", CategoriesResponse::class.java).mapData { it?.content.orEmpty() }

    override suspend fun getChannels(category: ChannelCategory?, searchString: String?, type: SourceDataType): DataResult<List<ChannelItem>> {
        // Purchased and rented types both go out as purchased=true.
        val purchased = type == SourceDataType.TvPurchasedType || type == SourceDataType.TvRentedType
        // No category means the ALL_ID category.
        val categoryId = category?.id ?: ChannelCategory.ALL_ID
        // A null search is sent as an empty q.
        val q = URLEncoder.encode(searchString.orEmpty(), "UTF-8")
        // For example, no category, no search and a non-purchased type count as the full list and
        // replace channels; any filter only refreshes channelsById.
        return loadChannels(
            "/api/channels?categoryId=$categoryId&q=$q&purchased=$purchased",
            isFullList = categoryId == ChannelCategory.ALL_ID && q.isEmpty() && !purchased,
        )
    }

    private suspend fun loadChannels(path: String, isFullList: Boolean): DataResult<List<ChannelItem>> {
        // Each channel is stored by id as it is mapped, even when the load is filtered or the
        // caller only wants a subset.
        val result = apiClient.get(path, ChannelsResponse::class.java).mapData { response ->
            response?.content.orEmpty().map { store(it) }
        }
        // A failed or filtered load leaves the previous full list in place.
        if (isFullList && result.requestStatus == RequestStatus.SUCCESS) {
            channels = result.data.orEmpty()
        }
        return result
    }

    /**
     * Null until some load or update has brought in that channel.
     */
    override fun getChannelItemById(id: Int): ChannelItem? = channelsById[id]

    /**
     * Covers every channel seen so far, not only the last full list, ordered by channel number.
     */
    override fun getStoredChannels(): List<ChannelItem> = channelsById.values.sortedBy { it.number }

    /**
     * The refreshed channel replaces the cached one under its id.
     */
    override suspend fun updateChannelItem(channel: ChannelItem): DataResult<ChannelItem> =
        apiClient.get("/api/channels/item?channelId=${channel.id}", ChannelResponse::class.java).mapData { it?.let(::store) }

    override suspend fun updateSingleBundle(bundle: BundleItem, type: SourceDataType): DataResult<BundleItem> =
        apiClient.get("/api/bundles/item?bundleId=${bundle.id}", BundleItem::class.java)

    /**
     * The server's returned channel replaces the cached item, so the cached favorite state follows
     * the server's reply.
     */
    override suspend fun updateChannelFavoritesState(channelId: Int, isFavorite: Boolean): DataResult<ChannelItem> =
        apiClient.post("/api/channels/favorite", mapOf("channelId" to channelId, "isFavorite" to isFavorite), ChannelResponse::class.java)
            .mapData { it?.let(::store) }

    override suspend fun getTVUrl(channelId: Int): DataResult<MediaUrl> =
        apiClient.get("/api/channels/url?channelId=$channelId", MediaUrl::class.java)

    override suspend fun getRewindTVUrl(channelId: Int, rewindTime: Long): DataResult<TvRewindUrl> =
        apiClient.get("/api/channels/rewind-url?channelId=$channelId&rewindTime=$rewindTime", TvRewindUrl::class.java)

    /**
     * A catch-up that comes back unchanged keeps its item, and with it the programmes loaded for it.
     */
    override suspend fun getAvailableCatchups(): DataResult<List<Catchup>> =
        apiClient.get("/api/catchups", CatchupsResponse::class.java).mapData { response ->
            response?.content.orEmpty().onEach { catchup ->
                catchups.compute(catchup.catchupChannel.id) { _, item -> item?.takeIf { it.catchup == catchup } ?: CatchupItem(catchup) }
            }
        }

    /**
     * Days become keys of the map; if two entries share a day, associate keeps the later one.
     */
    override suspend fun refreshCatchupProgrammsByChannelId(channelId: Int): DataResult<Map<Long, List<CatchupProgramme>>> =
        apiClient.get("/api/catchups/programmes?channelId=$channelId", ProgrammesResponse::class.java).mapData { response ->
            val programmes = response?.days.orEmpty().associate { it.day to it.programmes.orEmpty() }
            // The map is attached only when a catch-up is already cached for the channel;
            // otherwise it is only returned.
            catchups[channelId]?.programmesMap = programmes
            programmes
        }

    /**
     * Null until getAvailableCatchups has returned a catch-up for that channel.
     */
    override fun getCatchupByChannelId(id: Int): CatchupItem? = catchups[id]

    override suspend fun getProgrammesCatchUpUrl(catchUpProgrammeId: Int, catchupId: Int, channelId: Int): DataResult<MediaUrl> =
        apiClient.get("/api/catchups/url?programmeId=$catchUpProgrammeId&catchupId=$catchupId&channelId=$channelId", MediaUrl::class.java)

    override fun insertRecentlyWatchedCatchup(catchupId: Int, programme: CatchupProgramme, channel: CatchupChannel, timeMillis: Long) {
        // A later play of the same programme overwrites the earlier time.
        recentlyWatchedCatchups[programme.id] = timeMillis
    }

    /**
     * The channel as the server sent it, now the one kept under its id.
     */
    private fun store(response: ChannelResponse): ChannelItem {
        // The inner Channel takes the same id together with the lock, ACL and price fields from
        // the reply.
        val item = ChannelItem(
            response.id, response.name, Channel(response.id, response.locked, response.isBlockedByAcl, response.priceSettings),
            response.number, response.isFavorite,
        )
        // Overwrites any earlier item with the same id, so the latest reply wins.
        channelsById[item.id] = item
        return item
    }

    private class ChannelsResponse(
        @SerializedName("content") val content: List<ChannelResponse>? = null,
    )

    /**
     * One channel as the channel endpoints send it; priceSettings is set while the channel is sold and not paid.
     */
    private class ChannelResponse(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("number") val number: Int = 0,
        @SerializedName("name") val name: String = "",
        @SerializedName("locked") val locked: Boolean = false,
        @SerializedName("isBlockedByAcl") val isBlockedByAcl: Boolean = false,
        @SerializedName("isFavorite") val isFavorite: Boolean = false,
        @SerializedName("priceSettings") val priceSettings: PriceSettings? = null,
    )

    private class CategoriesResponse(
        @SerializedName("content") val content: List<ChannelCategory>? = null,
    )

    private class CatchupsResponse(
        @SerializedName("content") val content: List<Catchup>? = null,
    )

    /**
     * The programmes reply, grouped by day.
     */
    private class ProgrammesResponse(
        @SerializedName("days") val days: List<Day>? = null,
    )

    /**
     * day is the day's start in epoch milliseconds.
     */
    private class Day(
        @SerializedName("day") val day: Long = 0L,
        @SerializedName("programmes") val programmes: List<CatchupProgramme>? = null,
    )
}
