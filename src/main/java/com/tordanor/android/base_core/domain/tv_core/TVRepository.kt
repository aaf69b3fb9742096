package com.tordanor.android.base_core.domain.tv_core

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupChannel
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme
import kotlinx.coroutines.CoroutineScope

/**
 * The channels and catch-ups of the account, loaded from the server and kept for the session.
 */
interface TVRepository {
    /**
     * Loads the channel list in scope; the list is empty until it has loaded.
     */
    fun initData(scope: CoroutineScope)

    fun isChannelsEmpty(): Boolean

    /**
     * The channel to start with: the given id when the account has that channel, else the first one. The
     * channels load first when none are stored yet (the login came after the start).
     */
    suspend fun getStartChannelId(preferredId: Int?): Int?

    suspend fun getChannelCategories(): DataResult<List<ChannelCategory>>

    /**
     * The channels of the category (all for null) whose name holds searchString, by number; only the purchased
     * ones for TvPurchasedType and TvRentedType. The channels loaded are kept for getChannelItemById.
     */
    suspend fun getChannels(category: ChannelCategory?, searchString: String?, type: SourceDataType): DataResult<List<ChannelItem>>

    fun getChannelItemById(id: Int): ChannelItem?

    /**
     * Every channel loaded so far, by number.
     */
    fun getStoredChannels(): List<ChannelItem>

    /**
     * The channel as the server has it now, with its payment state.
     */
    suspend fun updateChannelItem(channel: ChannelItem): DataResult<ChannelItem>

    suspend fun updateSingleBundle(bundle: BundleItem, type: SourceDataType): DataResult<BundleItem>

    suspend fun updateChannelFavoritesState(channelId: Int, isFavorite: Boolean): DataResult<ChannelItem>

    suspend fun getTVUrl(channelId: Int): DataResult<MediaUrl>

    /**
     * The stream of the channel from rewindTime (epoch milliseconds) on.
     */
    suspend fun getRewindTVUrl(channelId: Int, rewindTime: Long): DataResult<TvRewindUrl>

    suspend fun getAvailableCatchups(): DataResult<List<Catchup>>

    /**
     * The channel's programmes by day, newest day first; they also fill the programmesMap of the CatchupItem that
     * getCatchupByChannelId gives.
     */
    suspend fun refreshCatchupProgrammsByChannelId(channelId: Int): DataResult<Map<Long, List<CatchupProgramme>>>

    fun getCatchupByChannelId(id: Int): CatchupItem?

    suspend fun getProgrammesCatchUpUrl(catchUpProgrammeId: Int, catchupId: Int, channelId: Int): DataResult<MediaUrl>

    fun insertRecentlyWatchedCatchup(catchupId: Int, programme: CatchupProgramme, channel: CatchupChannel, timeMillis: Long)
}

/**
 * A rewound stream: mediaUrl plays from fromSec (epoch seconds); continueUrl is the live stream to go back to.
 */
class TvRewindUrl(val mediaUrl: MediaUrl?, val continueUrl: String?, val fromSec: Long?)
