package com.tordanor.android.base_core.domain.tv_core

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SourceDataType

sealed class TvAction : BaseAction() {
    object InitialAction : TvAction()

    /**
     * Starts TV in the picture-in-picture player, which asks for the channel list.
     */
    object InitialPipAction : TvAction()

    /**
     * backStateForStack is the screen back leads to; isNeedNavigate opens state's screen.
     */
    data class UpdateModelAction(
        val state: TvModel.GlobalTvModelState,
        val category: ChannelCategory?,
        val channelItem: ChannelItem?,
        val backStateForStack: NavigationItems?,
        val isNeedNavigate: Boolean,
    ) : TvAction()

    /**
     * The channel the remote's digits give; with isDefaultUseCase the channel found is also selected.
     */
    data class RequestChannelByNumber(
        val number: Int,
        val isNeedDoOnlyInSelectedCategory: Boolean,
        val isDefaultUseCase: Boolean,
    ) : TvAction()

    object OnBackAction : TvAction()

    /**
     * Opens the catch-up player; preSetupAction is handed to catch-up before it opens.
     */
    data class SelectCatchupProgramAction(val preSetupAction: Action?) : TvAction()

    /**
     * A page of channels from startPosition; CategoryType asks the main screen's category rows. validatingKey
     * comes back with the page, so the screen can drop pages it no longer waits for.
     */
    data class RequestPageContent(
        val sourceDataType: SourceDataType,
        val isNeedSeeAllButton: Boolean,
        val startPosition: Int,
        val validatingKey: String,
    ) : TvAction()

    data class SelectChannelAction(val channelItem: ChannelItem?) : TvAction()

    object RequestSmartCatchup : TvAction()

    /**
     * rewindTime 0 plays live, any other value rewinds the channel to that time (epoch milliseconds).
     */
    data class RequestChannelUrlForPip(val channelItem: ChannelItem?, val rewindTime: Long) : TvAction()
}

/**
 * What the player's controls ask of live TV.
 */
sealed class TvPlayerAction : Action {
    data class RewindAction(val rewindTime: Long) : TvPlayerAction()

    object LiveAction : TvPlayerAction()
}
