package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.login.entity.RegisterData

/**
 * The step of in-app registration: filling in the account, then verifying it with a code.
 */
sealed class InAppState {
    object Creating : InAppState()

    /**
     * codeTimeRetrieve is how long (milliseconds) before a new code may be asked for.
     */
    data class Verify(val codeTimeRetrieve: Long?, val registerData: RegisterData?) : InAppState()
}
