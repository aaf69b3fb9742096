/*
 * The actions a registration screen sends to login. The screen picks a step, creates the
 * subscriber, then sends or re-requests the verification code by subscriber id.
 */
package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.Subscriber

/**
 * What a registration screen asks of login.
 */
sealed class InAppRegistration {
    object SelectBeginStateAction : InAppRegistration()
    object SelectVerifyStateAction : InAppRegistration()
    data class CreateSubscriberAction(val subscriber: Subscriber) : InAppRegistration()
    /**
     * subscriberId is the id the server gives the subscriber once it is created.
     */
    data class SendVerifyCodeAction(val subscriberId: String, val verifyCode: String) : InAppRegistration()
    data class RetrieveVerifyCodeAction(val subscriberId: String) : InAppRegistration()
}
