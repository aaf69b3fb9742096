package com.tordanor.android.base_core.domain.login.entity

/**
 * The terms of acceptance the server asks the user to accept after login.
 */
data class LoginAnnouncement(
    val id: Int = 0,
    val title: String? = null,
    val text: String? = null,
)
