package com.tordanor.android.base_core.domain.login

/**
 * What a registration screen asks of login.
 */
sealed class InAppRegistration {
    object SelectBeginStateAction : InAppRegistration()
}
