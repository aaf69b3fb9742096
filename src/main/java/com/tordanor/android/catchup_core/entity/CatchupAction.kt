package com.tordanor.android.catchup_core.entity

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme

sealed class CatchupAction : BaseAction() {
    /**
     * Sets every field of the model; isWithNavigate opens state's screen, coming from previousScreenState.
     */
    data class UpdateModelAction(
        val state: CatchupModel.GlobalCatchupModelState,
        val catchupItem: CatchupItem?,
        val programme: CatchupProgramme?,
        val date: Long?,
        val isWithNavigate: Boolean,
        val isWithRefreshScreen: Boolean,
        val previousScreenState: NavigationItems? = null,
    ) : CatchupAction()

    /**
     * Opens the live TV player; action is handed to live TV before it opens.
     */
    data class MoveToPlayerAction(val action: Action?) : CatchupAction()

    data class RequestProgramUrlAction(val catchUpProgrammeId: Int, val catchupId: Int, val channelId: Int) : CatchupAction()

    data class SelectProgramAction(val selectedProgram: CatchupProgramme?) : CatchupAction()

    object InitialAction : CatchupAction()

    object OnBack : CatchupAction()

    /**
     * date is the day's start in epoch milliseconds, as the programmes are keyed.
     */
    data class SelectCatchupDateAction(val date: Long) : CatchupAction()

    data class SelectLockedCatchupAction(val catchup: Catchup, val selectedDate: Long?, val selectedProgram: CatchupProgramme?) : CatchupAction()

    data class SelectCatchupAction(val catchup: Catchup, val selectedDate: Long?, val selectedProgram: CatchupProgramme?) : CatchupAction()

    /**
     * Plays the programme of the catch-up whatever the model holds, as the picture-in-picture player does.
     */
    data class RequestUrlByProgrammeAction(val catchUpProgramme: CatchupProgramme?, val catchup: Catchup?) : CatchupAction()
}
