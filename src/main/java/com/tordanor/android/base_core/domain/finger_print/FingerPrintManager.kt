package com.tordanor.android.base_core.domain.finger_print

/**
 * The connection that brings the fingerprints shown over the video.
 */
interface FingerPrintManager {
    fun connectNats(config: FingerPrintConfig?)

    fun disconnect()

    /**
     * Told of each fingerprint that comes; null stops telling.
     */
    fun setFingerPrintListener(listener: FingerPrintListener?)
}
