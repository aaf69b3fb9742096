package com.tordanor.android.base_core.domain.finger_print

/**
 * A fingerprint the account's connection sends: the text shown over the video, and whether it is shown.
 */
data class FingerPrint(
    val text: String? = null,
    val isVisible: Boolean = true,
)
