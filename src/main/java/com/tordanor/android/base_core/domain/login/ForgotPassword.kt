package com.tordanor.android.base_core.domain.login

/**
 * What a password reset screen asks of login.
 */
sealed class ForgotPassword {
    object SelectBeginStateAction : ForgotPassword()
}
