/*
 * Sends the token as a JSON object with the single key "token". The registered flag in the reply
 * is parsed and dropped, so callers see only the request status.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.push.PushRepository
import com.tordanor.android.data_net.base.ApiClient
import javax.inject.Inject

/**
 * Registers the device's push token with the server for the session's account.
 */
class PushRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : PushRepository {

    override suspend fun sendPushToken(token: String): DataResult<Unit> =
        apiClient.post("/api/push-token", mapOf("token" to token), RegisteredResponse::class.java).mapData { }

    private class RegisteredResponse(
        @SerializedName("registered") val registered: Boolean = false,
    )
}
