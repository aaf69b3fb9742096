/*
 * The actions a password-reset screen sends to login. The later actions carry back the
 * RegisterData, email and timing values from the earlier steps.
 */
package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.login.entity.RegisterData

/**
 * What a password reset screen asks of login.
 */
sealed class ForgotPassword {
    object SelectBeginStateAction : ForgotPassword()
    object SelectVerifyStateAction : ForgotPassword()
    data class InitiateResetPasswordAction(val account: String) : ForgotPassword()
    data class RetrieveVerifyCodeAction(val registerData: RegisterData?, val email: String) : ForgotPassword()
    /**
     * resetCode is the code the user typed; retrieveCodeTime and spamBlockTimeStart carry the wait
     * timing on with it.
     */
    data class ConfirmVerifyCodeAction(val registerData: RegisterData?, val resetCode: String?, val email: String?, val retrieveCodeTime: Long?, val spamBlockTimeStart: Long) : ForgotPassword()
    /**
     * Sends the new password together with the reset code the server accepted, and the same timing
     * values.
     */
    data class ResetPasswordAction(val registerData: RegisterData?, val password: String, val resetCode: String, val email: String?, val retrieveCodeTime: Long?, val spamBlockTimeStart: Long) : ForgotPassword()
}
