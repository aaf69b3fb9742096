package com.tordanor.android.base_core

/**
 * Pids that may not log in, per app id. A pid blocked for one app id may log in to another.
 */
object PidBlackList {
    private val blackList: Map<String, Set<String>> = emptyMap()

    fun isPidInBlackList(appId: String, pid: String): Boolean = blackList[appId]?.contains(pid) == true
}
