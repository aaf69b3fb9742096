package com.tordanor.android.base_core.domain.login.entity

/**
 * The terms of acceptance the server asks the user to accept after login.
 */
class LoginAnnouncement
