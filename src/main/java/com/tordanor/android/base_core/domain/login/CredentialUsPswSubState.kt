/*
 * Distinguishes email from phone credential entry; only the phone variant carries data, a nullable
 * prefix and remaining-seconds value.
 */
package com.tordanor.android.base_core.domain.login

sealed class CredentialUsPswSubState {
    object Email : CredentialUsPswSubState()

    data class Phone(
        val phonePrefix: String?,
        val remainsSeconds: Long?,
    ) : CredentialUsPswSubState()
}
