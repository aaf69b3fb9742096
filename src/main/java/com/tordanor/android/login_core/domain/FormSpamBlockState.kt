package com.tordanor.android.login_core.domain

import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock

/**
 * The screen the user tried from, again, with the spam block error: the block lasts domainStateTime
 * (or the error's own spamBlockTime) from now. A screen that cannot show it gives the ERROR state.
 * A username/password screen offers a password reset only where it is allowed and its popup enabled.
 */
fun formSpamBlockState(
    prevDomainState: LoginDomainState,
    domainStateTime: Long?,
    errorData: RequestStatus.ERROR,
    serialNumber: String,
    loginDataFromRepository: String,
    isResetPasswordAllowed: Boolean,
    isPasswordResetPopupEnabled: Boolean,
): LoginDomainState {
    val errorBlock = LoginStateErrorBlock(
        errorData.receivedServerErrorCode,
        errorData.message.takeIf { it.isNotBlank() },
        false,
        domainStateTime ?: errorData.spamBlockTime,
        errorData.internalError,
        System.currentTimeMillis(),
        loginDataFromRepository,
        serialNumber,
    )
    return when (prevDomainState) {
        is LoginDomainState.CredentialUsPsw -> prevDomainState.copy(
            loginStateErrorBlock = errorBlock,
            isResetPasswordAvailable = isResetPasswordAllowed && isPasswordResetPopupEnabled,
        )
        is LoginDomainState.CredentialLink -> prevDomainState.copy(loginStateErrorBlock = errorBlock)
        is LoginDomainState.PROVIDER -> prevDomainState.copy(loginStateErrorBlock = errorBlock)
        is LoginDomainState.SecurityCode -> prevDomainState.copy(loginStateErrorBlock = errorBlock)
        is LoginDomainState.CredentialsTypeSelection -> prevDomainState.copy(loginStateErrorBlock = errorBlock)
        else -> LoginDomainState.ERROR(errorBlock)
    }
}
