package com.tordanor.android.base_core.domain.push

import com.tordanor.android.base_core.domain.DataResult

/**
 * The server side of push messages.
 */
interface PushRepository {
    /**
     * Registers the device's push token for the logged-in account.
     */
    suspend fun sendPushToken(token: String): DataResult<Unit>
}
