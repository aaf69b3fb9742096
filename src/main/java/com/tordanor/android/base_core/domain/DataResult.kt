package com.tordanor.android.base_core.domain

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * The result of a request: its status and, on success, its data.
 */
class DataResult<out T>(val requestStatus: RequestStatus, val data: T?) {
    companion object {
        fun <T> success(data: T): DataResult<T> = DataResult(RequestStatus.SUCCESS, data)

        /**
         * Without an internal error, the exception decides it: a timeout or another I/O failure is a
         * connection error, anything else UNKNOWN.
         */
        fun <T> error(
            message: String? = null,
            data: T? = null,
            exception: Throwable? = null,
            receivedServerErrorCode: String? = null,
            receivedHTTPErrorCode: String? = null,
            internalError: InternalErrorResult? = null,
            spamBlockTime: Long? = null,
            remainsSeconds: Long? = null,
        ): DataResult<T> = DataResult(
            RequestStatus.ERROR(
                message ?: "",
                exception,
                receivedServerErrorCode,
                receivedHTTPErrorCode,
                internalError ?: when (exception) {
                    is SocketTimeoutException -> InternalErrorResult.SOCKET_TIME_OUT
                    is IOException -> InternalErrorResult.NETWORK_EXCEPTION
                    else -> InternalErrorResult.UNKNOWN
                },
                spamBlockTime,
                remainsSeconds,
            ),
            data
        )
    }
}

/**
 * Not sealed: callers handle the statuses they know and let the others through.
 */
abstract class RequestStatus {
    object SUCCESS : RequestStatus()

    /**
     * receivedHTTPErrorCode and receivedServerErrorCode are the server's codes; internalError is the app's
     * reading of them. spamBlockTime is how long, in seconds, the server blocks further tries;
     * remainsSeconds how long, in seconds, the user must wait before asking again (a new code).
     */
    class ERROR(
        val message: String,
        val exception: Throwable? = null,
        val receivedServerErrorCode: String? = null,
        val receivedHTTPErrorCode: String? = null,
        val internalError: InternalErrorResult = InternalErrorResult.UNKNOWN,
        val spamBlockTime: Long? = null,
        val remainsSeconds: Long? = null,
    ) : RequestStatus()
}

/**
 * The request did not reach the server, or timed out on the way.
 */
fun isConnectionError(error: InternalErrorResult?): Boolean =
    error == InternalErrorResult.NETWORK_EXCEPTION || error == InternalErrorResult.SOCKET_TIME_OUT

/**
 * The server no longer knows the session, or ended it.
 */
fun isNoSessionError(error: InternalErrorResult?): Boolean =
    error == InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED || error == InternalErrorResult.HARD_LOGOUT
