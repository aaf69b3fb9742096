package com.tordanor.android.base_core.domain.login.entity

/**
 * The id the server gives a registration or a password reset; later steps send it back.
 */
data class RegisterData(val id: String?)
