package com.tordanor.android.catchup_core.entity

import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.tv_core.catchup.Catchup
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme

/**
 * The day lists hold each day's start in epoch milliseconds, the newest first.
 */
sealed class CatchupEvent : Event {
    data class StartEvent(val catchups: List<Catchup>, val dateList: List<Long>, val programList: List<CatchupProgramme>) : CatchupEvent()

    data class RefreshSelectedCatchupEvent(val programmes: List<CatchupProgramme>, val dateList: List<Long>) : CatchupEvent()

    data class RefreshProgramsEvent(val programs: List<CatchupProgramme>) : CatchupEvent()

    data class RefreshSelectedProgramEvent(val prevSelectedProgram: CatchupProgramme?, val selectedProgram: CatchupProgramme?) : CatchupEvent()

    /**
     * A locked catch-up was selected; its programmes load once the PIN opens it.
     */
    data class RefreshLockedCatchupSelected(val catchup: Catchup) : CatchupEvent()
}

data class CatchupModelValue(val model: CatchupModel, val event: Event)
