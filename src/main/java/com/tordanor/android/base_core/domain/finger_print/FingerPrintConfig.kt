package com.tordanor.android.base_core.domain.finger_print

/**
 * The fingerprint connection's settings, as the server gives them after login: the NATS server, the
 * subject the account's fingerprints come on, and how often they come.
 */
data class FingerPrintConfig(
    val natsUrl: String? = null,
    val subject: String? = null,
    val intervalSeconds: Int? = null,
)
