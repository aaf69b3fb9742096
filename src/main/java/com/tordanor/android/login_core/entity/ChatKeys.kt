package com.tordanor.android.login_core.entity

/**
 * The keys of the account's chat channel, as the server gives them after login.
 */
data class ChatKeys(val publishKey: String?, val subscriberKey: String?)
