package com.tordanor.android.base_core.domain.login

/**
 * The server's answer to a phone login request: the id of the SMS session, and on a limit error the
 * seconds left before a new code may be asked for.
 */
data class InitPhoneDataDTO(val id: String?, val remainsSeconds: Int?)
