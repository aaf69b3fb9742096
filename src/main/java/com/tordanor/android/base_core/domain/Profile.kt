package com.tordanor.android.base_core.domain

data class Profile(val id: String, val name: String)

/**
 * An account being registered; the server gives its id once it is created.
 */
data class Subscriber(var id: String? = null, val email: String? = null)

/**
 * A notice for the user, of a type such as InfoMessageType, with what the text needs.
 */
data class InfoMessage<T>(val type: T, val params: Any? = null)

enum class InfoMessageType {
    SUBSCRIBER_CREATED,
    SUBSCRIBER_VERIFIED,
    RESET_PASSWORD_BEGIN,
    PASSWORD_UPDATED,
}

/**
 * The keys of the account's chat channel.
 */
data class ChatUserData(val subscribeKey: String, val publishKey: String)

/**
 * The player and language settings kept on the device.
 */
data class SettingsDataDTO(
    val defaultAudio: String,
    val defaultSubs: String,
    val timeFormat: Int,
    val appLanguage: String,
)
