package com.tordanor.android.base_core.domain.push

/**
 * The device's push messaging service.
 */
interface PushProvider {
    /**
     * Hands the device's push token to callback once the service has one.
     */
    fun getToken(callback: (String) -> Unit)
}
