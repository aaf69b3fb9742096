package com.tordanor.android.base_ui

import com.tordanor.android.base_core.domain.finger_print.FingerPrint

import javax.inject.Inject

/**
 * Injected into the STB media screen, which hands it to its player view as the fingerprint data
 * storage: it keeps the fingerprint last shown, so a new player view shows it too.
 */
class FingerPrintCommonEngine @Inject constructor() {
    var fingerPrint: FingerPrint? = null
}
