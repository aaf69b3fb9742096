package com.tordanor.android.settings_core

import com.tordanor.android.base_core.domain.DataResult

/**
 * The account data the settings show, and the end of the session on the server.
 */
interface SettingsRepository {
    fun getExpirationTime(): String?

    suspend fun logout(): DataResult<Unit>
}
