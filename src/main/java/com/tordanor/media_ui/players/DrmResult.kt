package com.tordanor.media_ui.players

/**
 * An offline licence to store (keyId, valid until expirationTime, in seconds) or, with remove, to drop, for
 * the content of drmPsshKid; e is the error of a failed download.
 */
class DrmResult(
    val drmPsshKid: String?,
    val keyId: ByteArray?,
    val expirationTime: Long,
    val remove: Boolean,
    val e: Throwable?,
)
