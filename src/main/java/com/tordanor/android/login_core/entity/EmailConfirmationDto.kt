package com.tordanor.android.login_core.entity

/**
 * The server's answer to a registration code: on a limit error, the seconds before a new try.
 */
data class EmailConfirmationDto(val remainsSeconds: Long?)
