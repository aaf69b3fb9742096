package com.tordanor.android.catchup_core.entity

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.tv_core.ChannelModel
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupChannel
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme

/**
 * What catch-up shows: the screen, the catch-up selected with its day and programme. restoredPosition is where
 * the player resumes the programme, in milliseconds.
 */
class CatchupModel(val channelModel: ChannelModel) {
    var globalState: GlobalCatchupModelState = GlobalCatchupModelState.LIST
    var previousNavItem: NavigationItems? = null
    var selectedCatchupItem: CatchupItem? = null
    var selectedProgramme: CatchupProgramme? = null
    var selectedDate: Long? = null
    var restoredPosition: Long? = null

    val selectedCatchup: Catchup?
        get() = selectedCatchupItem?.catchup

    /**
     * The day selected for the catch-up now selected; selecting a catch-up sets it.
     */
    val selectedDateForCurrentCatchup: Long?
        get() = selectedDate

    val channelForCurrentProgramme: CatchupChannel?
        get() = selectedCatchup?.catchupChannel

    fun clearCatchupData() {
        selectedCatchupItem = null
        selectedProgramme = null
        selectedDate = null
        restoredPosition = null
    }

    sealed class GlobalCatchupModelState(val navItem: NavigationItems) {
        object LIST : GlobalCatchupModelState(NavigationItems.CATCH_UP)
        object PLAYER : GlobalCatchupModelState(NavigationItems.CATCH_UP_PLAYER)
    }
}
