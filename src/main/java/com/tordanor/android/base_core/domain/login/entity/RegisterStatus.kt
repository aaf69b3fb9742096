package com.tordanor.android.base_core.domain.login.entity

/**
 * Where a registration stands after its code was verified. InProcess and WaitingForEmailConfirmation
 * are still pending; FAILED ends it.
 */
enum class RegisterStatus {
    InProcess,
    WaitingForEmailConfirmation,
    FAILED,
}
