package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.login.entity.RegisterData

/**
 * The step of a password reset. remainsSeconds is the wait (milliseconds) before a new code may be
 * asked for, counted from spamTimeStart.
 */
sealed class ForgotPasswordState {
    data class Begin(
        val email: String?,
        val registerData: RegisterData?,
        val remainsSeconds: Long?,
        val spamTimeStart: Long,
    ) : ForgotPasswordState()

    data class Verify(
        val email: String?,
        val registerData: RegisterData?,
        val remainsSeconds: Long?,
        val spamTimeStart: Long,
    ) : ForgotPasswordState()

    /**
     * code is the reset code the server accepted.
     */
    data class ChangePassword(
        val email: String?,
        val registerData: RegisterData?,
        val code: String?,
        val remainsSeconds: Long?,
        val spamTimeStart: Long,
    ) : ForgotPasswordState()
}
