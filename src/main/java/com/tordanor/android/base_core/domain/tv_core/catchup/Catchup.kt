package com.tordanor.android.base_core.domain.tv_core.catchup

import com.tordanor.android.base_core.domain.BaseNameEntity

/**
 * A channel's recordings that can be watched again.
 */
data class Catchup(
    val id: Int = 0,
    val catchupChannel: CatchupChannel = CatchupChannel(),
)

data class CatchupChannel(
    val id: Int = 0,
    val locked: Boolean = false,
    val isBlockedByAcl: Boolean = false,
)

/**
 * A catchup with its programmes by day (the day's start in milliseconds), once they are loaded.
 */
class CatchupItem(
    val catchup: Catchup,
    var programmesMap: Map<Long, List<CatchupProgramme>>? = null,
)

data class CatchupProgramme(
    override val id: Int = 0,
    override val name: String? = null,
) : BaseNameEntity
