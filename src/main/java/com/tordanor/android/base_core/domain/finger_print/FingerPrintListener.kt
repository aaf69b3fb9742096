package com.tordanor.android.base_core.domain.finger_print

/**
 * Told of each fingerprint that is to be shown or hidden.
 */
interface FingerPrintListener {
    fun onShow(fingerPrint: FingerPrint)

    fun onHide(fingerPrint: FingerPrint)
}
