/*
 * Turns the error code in a failed server answer into the InternalErrorResult the app acts on;
 * ApiClient calls internalErrorOf for every answer that is not a success, and for every 202. Codes
 * are matched exactly, case included, so "ec10" matches nothing. More than one code can lead to
 * the same result: WB0400 and WG0400 both give REQUEST_BODY_MALFORMED. When the body has no code
 * or cannot be parsed, the code is null, so neither lookup matches and the HTTP status decides.
 */
package com.tordanor.android.data_net.base

import com.tordanor.android.base_core.domain.InternalErrorResult

/**
 * The server's error codes (ErrorCode.kt) and the InternalErrorResult each stands for, read from the
 * text ErrorMessageUtils shows for that result: error_text_ec10 is EC10, error_WG0098 is WG0098, and
 * getDefaultErrorCode gives the WG codes it names. A code that is not here falls back to the HTTP status.
 */
val SERVER_ERRORS: Map<String, InternalErrorResult> = mapOf(
    "EC01" to InternalErrorResult.DEVICE_WAS_SUCCESSFULLY_ASSIGNED,
    "EC02" to InternalErrorResult.DEVICE_IS_ALREADY_ASSYGNING,
    "EC03" to InternalErrorResult.DEVICE_ASSIGNED_TO_ANOTHER_SUBSCRIBER,
    "EC04" to InternalErrorResult.PACKAGE_NOT_ALLOWED,
    "EC05" to InternalErrorResult.INVALID_REQUEST_CODE,
    "EC06" to InternalErrorResult.ALREADY_HAVE_MAX_DEVICES,
    "EC07" to InternalErrorResult.PREVIOUS_SUBSCRIPTION_HAS_NOT_EXPIRED,
    "EC10" to InternalErrorResult.BAD_CREDENTIALS,
    "EC11" to InternalErrorResult.DEVICE_IS_DISABLED,
    "EC12" to InternalErrorResult.DEVICE_HAS_NO_SUBSCRIBER,
    "EC13" to InternalErrorResult.REDIRECT,
    "EC14" to InternalErrorResult.DEVICE_REDIRECT_FAILED,
    "EC15" to InternalErrorResult.LOGIN_SECURITY_CODE,
    "EC16" to InternalErrorResult.TOA_ERROR,
    "EC20" to InternalErrorResult.HARD_LOGOUT,
    "EC21" to InternalErrorResult.PLATFORM_NOT_ALLOWED,
    "EC50" to InternalErrorResult.NO_ALLOWED_IP_ADDRESS,
    "EC300" to InternalErrorResult.API_IS_BLOCKED,
    "PID_IS_WRONG" to InternalErrorResult.WRONG_PID,
    "WB0051" to InternalErrorResult.GEO_BLOCK_ERROR,
    "WB0400" to InternalErrorResult.REQUEST_BODY_MALFORMED,
    "WB0500" to InternalErrorResult.INTERNAL_SERVER_ERROR,
    "WG0003" to InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ANOTHER_SUBSCRIBER,
    "WG0004" to InternalErrorResult.DEVICE_ASSIGNING_NOT_ALLOWED_BY_PACKAGE,
    "WG0006" to InternalErrorResult.NOT_ENOUGH_ACTIVE_SLOTS_FOR_DEVICE,
    "WG0007" to InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ACTIVE_SUBSCRIBER,
    "WG0008" to InternalErrorResult.BAD_CREDENTIALS_FOR_AWAITING_OR_SCANNING,
    "WG0021" to InternalErrorResult.INVALID_REFERER,
    "WG0022" to InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE,
    "WG0023" to InternalErrorResult.SUBSCRIPTION_IS_NOT_ACTIVE,
    "WG0024" to InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_VALID,
    "WG0025" to InternalErrorResult.SUBSCRIBER_FIRST_NAME_IS_NOT_VALID,
    "WG0026" to InternalErrorResult.SUBSCRIBER_LAST_NAME_IS_NOT_VALID,
    "WG0027" to InternalErrorResult.SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID,
    "WG0028" to InternalErrorResult.SUBSCRIBER_ADDRESS_IS_NOT_VALID,
    "WG0029" to InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID,
    "WG0030" to InternalErrorResult.SUBSCRIBER_ZIP_CODE_IS_NOT_VALID,
    "WG0031" to InternalErrorResult.SUBSCRIBER_COUNTRY_IS_NOT_VALID,
    "WG0032" to InternalErrorResult.SUBSCRIBER_TIME_ZONE_IS_NOT_VALID,
    "WG0033" to InternalErrorResult.SUBSCRIBER_STATE_IS_NOT_VALID,
    "WG0035" to InternalErrorResult.UNSUPPORTED_PLATFORM,
    "WG0036" to InternalErrorResult.UNKNOWN_PROVIDER_HOSTNAME,
    "WG0062" to InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK,
    "WG0086" to InternalErrorResult.TOO_MANY_QR_CODE_GENERATION_REQUESTS,
    "WG0087" to InternalErrorResult.DEVICE_LINKING_NOT_ALLOWED,
    "WG0088" to InternalErrorResult.QR_CODE_NOT_FOUND_OR_EXPIRED,
    "WG0090" to InternalErrorResult.QR_CODE_HAS_BEEN_EXPIRED,
    "WG0091" to InternalErrorResult.SERIAL_NUMBER_AND_MAC_ADDRESS_ARE_REQUIRED,
    "WG0092" to InternalErrorResult.SIGN_IN_BY_QR_CODE_IS_DISABLED,
    "WG0093" to InternalErrorResult.INVALID_MAC_ADDRESS,
    "WG0094" to InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
    "WG0095" to InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS,
    "WG0096" to InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
    "WG0097" to InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
    "WG0098" to InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
    "WG0099" to InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
    "WG0100" to InternalErrorResult.INVALID_VERIFICATION_CODE,
    "WG0400" to InternalErrorResult.REQUEST_BODY_MALFORMED,
    "WG0500" to InternalErrorResult.INTERNAL_SERVER_ERROR,
)

/**
 * A known code decides, then a code that names an InternalErrorResult; otherwise 500 is a server error,
 * 503 maintenance, 429 a spam block, and any other status a common HTTP error.
 */
fun internalErrorOf(errorCode: String?, httpStatus: Int): InternalErrorResult =
    SERVER_ERRORS[errorCode] ?: InternalErrorResult.values().firstOrNull { it.name == errorCode } ?: when (httpStatus) {
        // The status is checked only after both code lookups fail, so a known code wins over it:
        // code WB0500 with status 429 gives INTERNAL_SERVER_ERROR, not SPAM_BLOCK. A code that is
        // exactly the name of an InternalErrorResult constant gives that constant whatever the
        // status.
        500 -> InternalErrorResult.INTERNAL_SERVER_ERROR
        // Example: a 503 answer whose body has no errorCode (or one not found by either lookup)
        // gives UPDATING_SERVER.
        503 -> InternalErrorResult.UPDATING_SERVER
        // For a 429, ApiClient also passes spamBlockTime and remainsSeconds from the body. A 202
        // with no matching code falls to the else branch and gives COMMON_HTTP_ERROR.
        429 -> InternalErrorResult.SPAM_BLOCK
        else -> InternalErrorResult.COMMON_HTTP_ERROR
    }
