package com.tordanor.android.catchup_core

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.MediaUrl
import com.tordanor.android.base_core.domain.PlayerItem
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup

/**
 * Turns a programme's URL result into what catch-up shows.
 */
interface CatchupResultStrategy {
    suspend fun manageCatchupProgrammesUrlResult(result: DataResult<MediaUrl>, catchup: Catchup)
}

/**
 * A URL goes to the player as a VideoEvent named after its programme (the URL's id); an error goes to the main
 * frame when it is a connection or session error.
 */
class DefaultCatchupResultStrategy(private val useCase: CatchupUseCase) : CatchupResultStrategy {
    override suspend fun manageCatchupProgrammesUrlResult(result: DataResult<MediaUrl>, catchup: Catchup) {
        if (result.requestStatus is RequestStatus.ERROR) {
            useCase.noConnectionNoSessionErrorProcessing(result)
            return
        }
        val mediaUrl = result.data
        val programme = useCase.getCatchupByChannelId(catchup.catchupChannel.id)?.programmesMap?.values?.flatten()
            ?.firstOrNull { it.id.toLong() == mediaUrl?.id }
        val playerItem = PlayerItem(
            videoName = programme?.name ?: "",
            dataSourceName = "Catchup",
            mediaUrl = mediaUrl,
            dataId = mediaUrl?.id,
            type = MediaStatisticsType.CATCHUP,
            isTimeShifted = false,
            isNeedAutoPlay = true,
            isLocked = catchup.catchupChannel.locked,
        )
        useCase.refreshEvent(CommonEvent.VideoEvent(playerItem))
    }
}
