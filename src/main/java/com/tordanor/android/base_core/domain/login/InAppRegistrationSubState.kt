/*
 * Registration is either the data-free Email singleton or a Phone variant whose four fields may
 * all be null.
 */
package com.tordanor.android.base_core.domain.login

sealed class InAppRegistrationSubState {
    object Email : InAppRegistrationSubState()

    data class Phone(
        val phoneNumber: String?,
        val phonePrefix: String?,
        val remainsSeconds: Long?,
        val id: String?
    ) : InAppRegistrationSubState()
}
