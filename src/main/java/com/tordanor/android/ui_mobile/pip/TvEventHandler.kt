/*
 * Handles TV model updates for the picture-in-picture view model: a start event requests the
 * selected channel's URL with the rewind time, then caches the channel list once, and a video
 * event is re-sent only while navigation is pending.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.tv_core.TvAction
import com.tordanor.android.tv_core.entity.TvEvent
import com.tordanor.android.tv_core.entity.TvModelValue

class TvEventHandler(val viewModel: MobilePipViewModel) {
    suspend operator fun invoke(newValue: TvModelValue) {
        val event = newValue.event
        if (event is TvEvent.StartPipEvent) {
            viewModel.onAction(TvAction.RequestChannelUrlForPip(viewModel.selectedTvChannel, viewModel.tvRewindTime))
            if (viewModel.tvChannels == null) {
                // A channel is kept only if it is not ACL-blocked, not locked and has no price
                // settings.
                viewModel.tvChannels = event.channels?.filter { !it.channel.isBlockedByAcl }?.filter { !it.channel.locked }?.filter { it.channel.priceSettings == null }
            }
        } else if (event is CommonEvent.VideoEvent && viewModel.isNeedNavigate) {
            viewModel.refreshEvent(CommonEvent.VideoEvent(event.playerItem))
            viewModel.isNeedNavigate = false
        }
    }
}
