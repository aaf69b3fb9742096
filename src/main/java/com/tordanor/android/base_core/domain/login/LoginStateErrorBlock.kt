package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.InternalErrorResult

/**
 * The error a login screen shows. spamBlockTime is how long further tries are blocked, counted from
 * spamBlockTimeStart (milliseconds); isHowToScanLinkVisible adds the hint on linking the device;
 * accountNumber and serialNumber are shown for support.
 */
data class LoginStateErrorBlock(
    val errorCode: String?,
    val errorMessage: String?,
    val isHowToScanLinkVisible: Boolean = false,
    val spamBlockTime: Long? = null,
    val internalError: InternalErrorResult?,
    val spamBlockTimeStart: Long? = null,
    val accountNumber: String? = null,
    val serialNumber: String? = null,
)
