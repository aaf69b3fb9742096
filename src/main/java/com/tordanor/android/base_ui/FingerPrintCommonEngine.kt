package com.tordanor.android.base_ui

import javax.inject.Inject

/**
 * Injected into the STB media screen, which hands it to its player view as the fingerprint data
 * storage.
 */
class FingerPrintCommonEngine @Inject constructor()
