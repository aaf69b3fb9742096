package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.qa.SPlog

/**
 * Registers the device's push token for the account that just logged in. A failure is only logged:
 * the app works without push messages.
 */
internal suspend fun sendPushTokenWork(token: String, useCase: LoginUseCase) {
    val result = useCase.pushRepository.sendPushToken(token)
    if (result.requestStatus != RequestStatus.SUCCESS) SPlog.w("LOGIN_CORE_push", "push token not registered")
}
