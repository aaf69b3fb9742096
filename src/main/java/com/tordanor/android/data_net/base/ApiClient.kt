package com.tordanor.android.data_net.base

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URL

/**
 * The one client every repository calls the middleware server through. The server is the system
 * property tordanor.server.url when set, else the server a login redirect stored, else
 * BuildConfig.SERVER_URL; each request carries the stored session id as X-Session-Id. The app should
 * hold one instance.
 */
class ApiClient(private val prefs: TordanorSharedPreferences) {

    private val gson = Gson()

    @Volatile
    private var client = OkHttpClient()

    /**
     * Read on every request, so a changed setting takes effect on the next call.
     */
    val baseUrl: URL
        get() = URL(System.getProperty(SERVER_URL_PROPERTY) ?: prefs.getServerRedirectUrl() ?: BuildConfig.SERVER_URL)

    /**
     * Drops the connections of the old client; calls already running finish on it.
     */
    fun recreate() {
        client = OkHttpClient()
    }

    suspend fun <T> get(path: String, type: Class<T>): DataResult<T> =
        execute("GET", path, null, type, emptyMap())

    /**
     * body is sent as JSON; null sends an empty body.
     */
    suspend fun <T> post(
        path: String,
        body: Any?,
        type: Class<T>,
        headers: Map<String, String> = emptyMap(),
    ): DataResult<T> = execute("POST", path, body, type, headers)

    private suspend fun <T> execute(
        method: String,
        path: String,
        body: Any?,
        type: Class<T>,
        headers: Map<String, String>,
    ): DataResult<T> = withContext(Dispatchers.IO) {
        try {
            val requestBody = when {
                method == "GET" -> null
                body == null -> ByteArray(0).toRequestBody(null)
                else -> gson.toJson(body).toRequestBody(JSON)
            }
            val builder = Request.Builder()
                .url((baseUrl.toString().trimEnd('/') + path).toHttpUrl())
                .method(method, requestBody)
            prefs.getSessionId()?.let { builder.header(SESSION_HEADER, it) }
            headers.forEach { (name, value) -> builder.header(name, value) }
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // 202 is the server's "pending" answer, which the protocol counts as an error.
                if (response.isSuccessful && response.code != 202) {
                    DataResult.success(gson.fromJson(text, type))
                } else {
                    val error = parseError(text)
                    DataResult.error(
                        error?.message,
                        null,
                        null,
                        receivedServerErrorCode = error?.errorCode,
                        receivedHTTPErrorCode = response.code.toString(),
                        internalError = internalErrorOf(error?.errorCode, response.code),
                        spamBlockTime = error?.spamBlockTime,
                        remainsSeconds = error?.remainsSeconds,
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
    }

    private fun parseError(text: String): ErrorBody? =
        try {
            gson.fromJson(text, ErrorBody::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

    /**
     * The error body of every non-2xx answer.
     */
    private class ErrorBody(
        @SerializedName("errorCode") val errorCode: String? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("spamBlockTime") val spamBlockTime: Long? = null,
        @SerializedName("remainsSeconds") val remainsSeconds: Long? = null,
    )

    companion object {
        const val SERVER_URL_PROPERTY = "tordanor.server.url"
        const val SESSION_HEADER = "X-Session-Id"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
