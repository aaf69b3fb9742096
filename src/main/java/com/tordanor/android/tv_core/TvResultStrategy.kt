/*
 * There are two entry points, one for a channel's live URL and one for its rewind URL.
 * DefaultTvResultStrategy sends both through one play step. That step either hands an error result
 * to TvUseCase, or builds a PlayerItem and pushes it to the use case as a VideoEvent.
 */
package com.tordanor.android.tv_core

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.TvRewindUrl

/**
 * Turns a channel's URL result into what live TV shows.
 */
interface TvResultStrategy {
    suspend fun manageTvUrl(result: DataResult<MediaUrl>, item: ChannelItem)

    suspend fun manageRewindTvUrl(result: DataResult<TvRewindUrl>, item: ChannelItem)
}

/**
 * A URL goes to the player as a VideoEvent; an error goes to the main frame when it is a connection or session
 * error.
 */
class DefaultTvResultStrategy(private val useCase: TvUseCase) : TvResultStrategy {
    override suspend fun manageTvUrl(result: DataResult<MediaUrl>, item: ChannelItem) {
        play(result, result.data, item, false)
    }

    override suspend fun manageRewindTvUrl(result: DataResult<TvRewindUrl>, item: ChannelItem) {
        // The rewind result carries its MediaUrl inside TvRewindUrl; a null body gives a null
        // mediaUrl, and the item is marked time-shifted.
        play(result, result.data?.mediaUrl, item, true)
    }

    private suspend fun play(result: DataResult<Any>, mediaUrl: MediaUrl?, item: ChannelItem, isTimeShifted: Boolean) {
        // Only an ERROR status returns early; any other status is played, even when mediaUrl is
        // null.
        if (result.requestStatus is RequestStatus.ERROR) {
            useCase.noConnectionNoSessionErrorProcessing(result)
            return
        }
        // A channel with no name is shown with an empty name, and the lock flag comes from the
        // channel itself.
        val playerItem = PlayerItem(
            videoName = item.name ?: "",
            dataSourceName = "TV",
            mediaUrl = mediaUrl,
            dataId = mediaUrl?.id,
            type = MediaStatisticsType.TV,
            isTimeShifted = isTimeShifted,
            isNeedAutoPlay = true,
            isLocked = item.channel.locked,
        )
        useCase.refreshEvent(CommonEvent.VideoEvent(playerItem))
    }
}
