/*
 * The class has two separate paths. The expiration time is read synchronously from the login data
 * stored in prefs, and logout is a suspend POST with no body whose loggedOut flag is discarded.
 * Nothing stored locally is cleared by this class's logout.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.settings_core.SettingsRepository

/**
 * The expiration time the last login stored; the logout goes to the server.
 */
class SettingsRepositoryImpl(
    private val prefs: TordanorSharedPreferences,
    private val apiClient: ApiClient,
) : SettingsRepository {

    /**
     * Null whenever the stored login data has no expiration time.
     */
    override fun getExpirationTime(): String? = prefs.getStoredLoginData().expirationTime

    override suspend fun logout(): DataResult<Unit> =
        apiClient.post("/api/session/logout", null, LogoutResponse::class.java).mapData { }

    private class LogoutResponse(
        @SerializedName("loggedOut") val loggedOut: Boolean = false,
    )
}
