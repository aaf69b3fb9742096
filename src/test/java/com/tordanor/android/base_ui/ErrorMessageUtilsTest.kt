/*
 * Checks ErrorMessageUtils' two lookups from an InternalErrorResult: the text for the user, read
 * from string resources, and the short error code. Text cases compare with both the resource and
 * its literal English wording, so a change to either the mapping or the strings file fails them.
 */
package com.tordanor.android.base_ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.base_core.domain.InternalErrorResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Goes through ErrorMessageUtils as the app calls it, so the texts come from the resource APK that
 * Robolectric loads through the generated R.
 */
@RunWith(RobolectricTestRunner::class)
class ErrorMessageUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Passes null as the third argument in every case, so only the error kind decides the text.
     */
    private fun message(result: InternalErrorResult?) =
        ErrorMessageUtils.getDefaultErrorMessage(context, result, null)

    @Test
    fun errorKindGivesItsMessageFromResources() {
        assertEquals(context.getString(R.string.error_WG0093), message(InternalErrorResult.INVALID_MAC_ADDRESS))
        assertEquals("The device's MAC address is not valid.", message(InternalErrorResult.INVALID_MAC_ADDRESS))
        // WRONG_PID shares the bad-credentials text.
        assertEquals(context.getString(R.string.error_text_ec10), message(InternalErrorResult.WRONG_PID))
        assertEquals("The login details are incorrect. Please check them and try again.", message(InternalErrorResult.BAD_CREDENTIALS))
        // SPAM_BLOCK gives an empty string rather than the fallback text.
        assertEquals("", message(InternalErrorResult.SPAM_BLOCK))
    }

    @Test
    fun geoBlockMessageHasAppName() {
        // Pins the app name first, so a failure on the next line points at the message and not at
        // the name.
        assertEquals("Tordanor", context.getString(R.string.app_name))
        assertEquals("Tordanor is not available in your region.", message(InternalErrorResult.GEO_BLOCK_ERROR))
    }

    @Test
    fun unknownOrNullKindGivesDefaultText() {
        val defaultText = "Something went wrong. Please try again, or call customer support if the problem persists."
        assertEquals(defaultText, context.getString(R.string.error_text_error_try_again_or_call))
        assertEquals(defaultText, message(null))
        assertEquals(defaultText, message(InternalErrorResult.UNKNOWN))
        // COMMON_HTTP_ERROR, like UNKNOWN and null, gets the fallback text.
        assertEquals(defaultText, message(InternalErrorResult.COMMON_HTTP_ERROR))
        // A kind without its own branch falls to the else branch.
        assertEquals(defaultText, message(InternalErrorResult.GUEST_DISABLED))
    }

    @Test
    fun shortErrorCodes() {
        // Three outcomes: a kind with a code gives it, NETWORK_EXCEPTION gives an empty string,
        // and kinds without a code, such as BAD_CREDENTIALS, or null give UNKNOWN.
        assertEquals("WG0500", ErrorMessageUtils.getDefaultErrorCode(InternalErrorResult.INTERNAL_SERVER_ERROR))
        assertEquals("WG0029", ErrorMessageUtils.getDefaultErrorCode(InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID))
        assertEquals("", ErrorMessageUtils.getDefaultErrorCode(InternalErrorResult.NETWORK_EXCEPTION))
        assertEquals("UNKNOWN", ErrorMessageUtils.getDefaultErrorCode(InternalErrorResult.BAD_CREDENTIALS))
        assertEquals("UNKNOWN", ErrorMessageUtils.getDefaultErrorCode(InternalErrorResult.PHONE_NUMBER_NOT_VALID))
        assertEquals("UNKNOWN", ErrorMessageUtils.getDefaultErrorCode(null))
    }
}
