package com.tordanor.android.base_core.domain.finger_print

/**
 * The fingerprint connection's settings, as the server gives them after login.
 */
class FingerPrintConfig
