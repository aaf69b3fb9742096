/*
 * Checks how DataResult.error builds a RequestStatus.ERROR. A caught exception is mapped to an
 * InternalErrorResult, which isConnectionError and isNoSessionError then classify. Server codes
 * and data pass through unchanged.
 */
package com.tordanor.android.base_core.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.SocketTimeoutException

class DataResultTest {
    /**
     * The cast makes a test fail with ClassCastException if the status is not ERROR.
     */
    private fun errorOf(result: DataResult<*>) = result.requestStatus as RequestStatus.ERROR

    @Test
    fun caughtExceptionsAreClassifiedAsConnectionErrorsOrNot() {
        // A SocketTimeoutException maps to SOCKET_TIME_OUT and keeps the given message. A plain
        // IOException still counts as a connection error. Any other exception becomes UNKNOWN,
        // with an empty message when none is passed.
        val timeout = errorOf(DataResult.error<Unit>("late", null, SocketTimeoutException("late")))
        val offline = errorOf(DataResult.error<Unit>(exception = IOException("offline")))
        val other = errorOf(DataResult.error<Unit>(exception = IllegalStateException("bug")))

        assertEquals(InternalErrorResult.SOCKET_TIME_OUT, timeout.internalError)
        assertEquals("late", timeout.message)
        assertTrue(isConnectionError(timeout.internalError))
        assertTrue(isConnectionError(offline.internalError))
        assertEquals(InternalErrorResult.UNKNOWN, other.internalError)
        assertFalse(isConnectionError(other.internalError))
        assertEquals("", other.message)
    }

    @Test
    fun serverErrorKeepsItsCodesAndIsNoSessionErrorOnlyForEndedSessions() {
        // The HTTP and server codes are kept as strings, and the data, here 5, is kept beside the
        // internal error.
        val result = DataResult.error(
            data = 5,
            receivedServerErrorCode = "WG0004",
            receivedHTTPErrorCode = "401",
            internalError = InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
        )
        val error = errorOf(result)

        assertEquals(5, result.data)
        assertEquals("WG0004", error.receivedServerErrorCode)
        assertEquals("401", error.receivedHTTPErrorCode)
        assertTrue(isNoSessionError(error.internalError))
        assertTrue(isNoSessionError(InternalErrorResult.HARD_LOGOUT))
        assertFalse(isNoSessionError(InternalErrorResult.BAD_CREDENTIALS))
        // Null is accepted and counts as no session error.
        assertFalse(isNoSessionError(null))
        assertFalse(isConnectionError(error.internalError))
        assertEquals(RequestStatus.SUCCESS, DataResult.success("x").requestStatus)
    }
}
