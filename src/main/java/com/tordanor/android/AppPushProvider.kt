package com.tordanor.android

import com.tordanor.android.base_core.domain.push.PushProvider
import javax.inject.Inject
import stubs.push.PushService

/**
 * The device's push token, from the push service's stand-in (stubs/push), which has none.
 */
class AppPushProvider @Inject constructor() : PushProvider {
    override fun getToken(callback: (String) -> Unit) = PushService.requestToken(callback)
}
