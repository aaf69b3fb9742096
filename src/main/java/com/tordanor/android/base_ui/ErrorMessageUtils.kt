/*
 * Turns failure outcomes into text for users and into short error codes. getStateErrorMessage
 * unwraps a main frame state down to its request status and hands the internal error to
 * getDefaultErrorMessage. That method picks a string resource for each InternalErrorResult and
 * falls back to a generic retry text. getDefaultErrorCode is a separate, narrower mapping to
 * literal code strings, and getPushErrorToastMessage chooses a toast based on whether a module is
 * available. The object keeps no state, so its methods can be called in any order; each reads only
 * its arguments and the Context's resources.
 */
package com.tordanor.android.base_ui

import android.content.Context
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.AppState

/**
 * Stateless holder, so callers reach every method through the object itself and need no instance
 * or setup.
 */
object ErrorMessageUtils {
    /** The message the hosts show for the main frame's error state; null for the other states. */
    fun getStateErrorMessage(context: Context, state: AppState): String? {
        // The elvis return ends the call with null for any state other than AppState.ErrorState.
        // An ErrorState whose requestStatus is not RequestStatus.ERROR still goes on, but with
        // error set to null.
        val error = (state as? AppState.ErrorState ?: return null).dataResult.requestStatus as? RequestStatus.ERROR
        // When error is null, both arguments are null, so the null branch below applies. An
        // ErrorState without an ERROR status therefore gets the generic retry text, not null.
        return getDefaultErrorMessage(context, error?.internalError, error?.exception)
    }

    /**
     * Returns a non-null String for every input, including a null result. Each branch is a
     * resource lookup through context, except SPAM_BLOCK, which returns a literal. The text
     * therefore follows the device's current locale. A new InternalErrorResult member with no
     * branch here reaches the else branch.
     */
    fun getDefaultErrorMessage(context: Context, internalErrorResult: InternalErrorResult?, throwable: Throwable?): String {
        // Branches are matched on enum identity in the order written, and each member appears at
        // most once, so their order does not change the outcome.
        return when (internalErrorResult) {
            InternalErrorResult.BAD_CREDENTIALS -> {
                context.getString(R.string.error_text_ec10)
            }
            InternalErrorResult.INTERNAL_SERVER_ERROR -> {
                context.getString(R.string.error_text_internal_server_error)
            }
            InternalErrorResult.SOCKET_TIME_OUT -> {
                context.getString(R.string.error_text_socket_timeout)
            }
            // Returns an empty string without touching resources, so a caller that shows this
            // value shows no text for this case.
            InternalErrorResult.SPAM_BLOCK -> {
                ""
            }
            InternalErrorResult.DEVICE_HAS_NO_SUBSCRIBER -> {
                context.getString(R.string.error_text_ec12)
            }
            InternalErrorResult.PLATFORM_NOT_ALLOWED -> {
                context.getString(R.string.error_text_ec21)
            }
            InternalErrorResult.TOA_ERROR -> {
                context.getString(R.string.error_text_ec16)
            }
            InternalErrorResult.GEO_BLOCK_ERROR -> {
                // The only branch that formats its resource: the app's name, read from resources,
                // is passed as the format argument. Changing the placeholders in error_WB0051
                // means changing this call too.
                context.getString(R.string.error_WB0051, context.getString(R.string.app_name))
            }
            InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK -> {
                context.getString(R.string.error_WG0062)
            }
            // Shares the same resource as BAD_CREDENTIALS, so users cannot tell these two cases
            // apart from the text alone.
            InternalErrorResult.WRONG_PID -> {
                context.getString(R.string.error_text_ec10)
            }
            InternalErrorResult.LOGIN_SECURITY_CODE -> {
                context.getString(R.string.stb_login_security_description_tv_ec15)
            }
            InternalErrorResult.HARD_LOGOUT -> {
                context.getString(R.string.error_text_ec20)
            }
            InternalErrorResult.UPDATING_SERVER -> {
                context.getString(R.string.error_503_instruction)
            }
            InternalErrorResult.DEVICE_WAS_SUCCESSFULLY_ASSIGNED -> {
                context.getString(R.string.error_text_ec01)
            }
            InternalErrorResult.DEVICE_IS_ALREADY_ASSYGNING -> {
                context.getString(R.string.error_text_ec02)
            }
            InternalErrorResult.DEVICE_ASSIGNED_TO_ANOTHER_SUBSCRIBER -> {
                context.getString(R.string.error_text_ec03)
            }
            InternalErrorResult.PACKAGE_NOT_ALLOWED -> {
                context.getString(R.string.error_text_ec04)
            }
            InternalErrorResult.INVALID_REQUEST_CODE -> {
                context.getString(R.string.error_text_ec05)
            }
            InternalErrorResult.ALREADY_HAVE_MAX_DEVICES -> {
                context.getString(R.string.error_text_ec06)
            }
            InternalErrorResult.PREVIOUS_SUBSCRIPTION_HAS_NOT_EXPIRED -> {
                context.getString(R.string.error_text_ec07)
            }
            InternalErrorResult.DEVICE_IS_DISABLED -> {
                context.getString(R.string.error_text_ec11)
            }
            InternalErrorResult.DEVICE_REDIRECT_FAILED -> {
                context.getString(R.string.error_text_ec14)
            }
            InternalErrorResult.REDIRECT -> {
                context.getString(R.string.error_text_ec13)
            }
            InternalErrorResult.API_IS_BLOCKED -> {
                context.getString(R.string.error_text_ec300)
            }
            InternalErrorResult.NO_ALLOWED_IP_ADDRESS -> {
                context.getString(R.string.error_text_ec50)
            }
            InternalErrorResult.REQUEST_BODY_MALFORMED -> {
                context.getString(R.string.error_WB0400)
            }
            InternalErrorResult.INVALID_REFERER -> {
                context.getString(R.string.error_WG0021)
            }
            InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE -> {
                context.getString(R.string.error_WG0022)
            }
            InternalErrorResult.SUBSCRIPTION_IS_NOT_ACTIVE -> {
                context.getString(R.string.error_WG0023)
            }
            InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0024)
            }
            InternalErrorResult.SUBSCRIBER_FIRST_NAME_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0025)
            }
            InternalErrorResult.SUBSCRIBER_LAST_NAME_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0026)
            }
            InternalErrorResult.SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0027)
            }
            InternalErrorResult.SUBSCRIBER_ADDRESS_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0028)
            }
            InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0029)
            }
            InternalErrorResult.SUBSCRIBER_ZIP_CODE_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0030)
            }
            InternalErrorResult.SUBSCRIBER_COUNTRY_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0031)
            }
            InternalErrorResult.SUBSCRIBER_TIME_ZONE_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0032)
            }
            InternalErrorResult.SUBSCRIBER_STATE_IS_NOT_VALID -> {
                context.getString(R.string.error_WG0033)
            }
            InternalErrorResult.UNSUPPORTED_PLATFORM -> {
                context.getString(R.string.error_WG0035)
            }
            InternalErrorResult.UNKNOWN_PROVIDER_HOSTNAME -> {
                context.getString(R.string.error_WG0036)
            }
            InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ANOTHER_SUBSCRIBER -> {
                context.getString(R.string.error_WG0003)
            }
            InternalErrorResult.DEVICE_ASSIGNING_NOT_ALLOWED_BY_PACKAGE -> {
                context.getString(R.string.error_WG0004)
            }
            InternalErrorResult.NOT_ENOUGH_ACTIVE_SLOTS_FOR_DEVICE -> {
                context.getString(R.string.error_WG0006)
            }
            InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ACTIVE_SUBSCRIBER -> {
                context.getString(R.string.error_WG0007)
            }
            InternalErrorResult.BAD_CREDENTIALS_FOR_AWAITING_OR_SCANNING -> {
                context.getString(R.string.error_WG0008)
            }
            InternalErrorResult.TOO_MANY_QR_CODE_GENERATION_REQUESTS -> {
                context.getString(R.string.error_WG0086)
            }
            InternalErrorResult.DEVICE_LINKING_NOT_ALLOWED -> {
                context.getString(R.string.error_WG0087)
            }
            InternalErrorResult.QR_CODE_NOT_FOUND_OR_EXPIRED -> {
                context.getString(R.string.error_WG0088)
            }
            InternalErrorResult.QR_CODE_HAS_BEEN_EXPIRED -> {
                context.getString(R.string.error_WG0090)
            }
            InternalErrorResult.SERIAL_NUMBER_AND_MAC_ADDRESS_ARE_REQUIRED -> {
                context.getString(R.string.error_WG0091)
            }
            InternalErrorResult.SIGN_IN_BY_QR_CODE_IS_DISABLED -> {
                context.getString(R.string.error_WG0092)
            }
            InternalErrorResult.INVALID_MAC_ADDRESS -> {
                context.getString(R.string.error_WG0093)
            }
            InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS -> {
                context.getString(R.string.error_WG0095)
            }
            InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED -> {
                context.getString(R.string.error_WG0094)
            }
            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED -> {
                context.getString(R.string.error_WG0096)
            }
            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> {
                context.getString(R.string.error_WG0097)
            }
            InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED -> {
                context.getString(R.string.error_WG0098)
            }
            InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED -> {
                context.getString(R.string.error_WG0099)
            }
            InternalErrorResult.INVALID_VERIFICATION_CODE -> {
                context.getString(R.string.error_WG0100)
            }
            InternalErrorResult.PHONE_NUMBER_NOT_VALID -> {
                // Uses a resource separate from SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID, even though
                // the two resource names share the WG0027 stem.
                context.getString(R.string.error_WG0027_phone)
            }

            // UNKNOWN, COMMON_HTTP_ERROR and a null result are listed explicitly. They get the
            // same text as the else branch, so removing this entry would not change the output.
            InternalErrorResult.UNKNOWN,
            InternalErrorResult.COMMON_HTTP_ERROR,
            null -> {
                context.getString(R.string.error_text_error_try_again_or_call)
            }
            else -> {
                context.getString(R.string.error_text_error_try_again_or_call)
            }
        }
    }

    /**
     * A separate table from the message mapping. It covers fewer members and returns literal
     * strings rather than resources, so the codes do not depend on locale. Adding a member to one
     * mapping does not update the other.
     */
    fun getDefaultErrorCode(internalErrorResult: InternalErrorResult?): String {
        return when (internalErrorResult) {
            // The code here is a literal chosen independently of the message branch, which reads
            // error_text_internal_server_error.
            InternalErrorResult.INTERNAL_SERVER_ERROR -> "WG0500"
            // Gives an empty code, unlike the "UNKNOWN" fallback, so a caller can tell a network
            // failure apart from an unmapped result.
            InternalErrorResult.NETWORK_EXCEPTION -> ""
            // The literal here is "WG0400", while the message branch for the same member reads
            // error_WB0400. Changing one does not change the other.
            InternalErrorResult.REQUEST_BODY_MALFORMED -> "WG0400"
            InternalErrorResult.INVALID_REFERER -> "WG0021"
            InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE -> "WG0022"
            InternalErrorResult.SUBSCRIPTION_IS_NOT_ACTIVE -> "WG0023"
            InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_VALID -> "WG0024"
            InternalErrorResult.SUBSCRIBER_FIRST_NAME_IS_NOT_VALID -> "WG0025"
            InternalErrorResult.SUBSCRIBER_LAST_NAME_IS_NOT_VALID -> "WG0026"
            InternalErrorResult.SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID -> "WG0027"
            InternalErrorResult.SUBSCRIBER_ADDRESS_IS_NOT_VALID -> "WG0028"
            InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID -> "WG0029"
            InternalErrorResult.SUBSCRIBER_ZIP_CODE_IS_NOT_VALID -> "WG0030"
            InternalErrorResult.SUBSCRIBER_COUNTRY_IS_NOT_VALID -> "WG0031"
            InternalErrorResult.SUBSCRIBER_TIME_ZONE_IS_NOT_VALID -> "WG0032"
            InternalErrorResult.SUBSCRIBER_STATE_IS_NOT_VALID -> "WG0033"
            InternalErrorResult.UNSUPPORTED_PLATFORM -> "WG0035"
            InternalErrorResult.UNKNOWN_PROVIDER_HOSTNAME -> "WG0036"
            else -> "UNKNOWN"
        }
    }

    /**
     * Returns null when the module is enabled and not empty, meaning no toast is needed. The two
     * flags are checked in a fixed order, so at most one message is chosen.
     */
    fun getPushErrorToastMessage(context: Context, isModuleEnabled: Boolean, isModuleEmpty: Boolean): String? {
        return when {
            // Checked first, so a module that is both disabled and empty gets the no-module text,
            // not the no-items text.
            !isModuleEnabled -> context.getString(R.string.tv_toast_error_message_no_tv_module)
            // Reached only when the module is enabled. Then an empty module gets the no-items
            // text.
            isModuleEmpty -> context.getString(R.string.no_items_in_category)
            else -> null
        }
    }
}
