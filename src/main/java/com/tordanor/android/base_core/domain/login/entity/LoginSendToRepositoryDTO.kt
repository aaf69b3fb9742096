/*
 * The last login's account and device data. Every field is a var with a default, so a new instance
 * starts empty and is filled field by field.
 */
package com.tordanor.android.base_core.domain.login.entity

/**
 * The account and device data of the last login, as kept on the device. Empty until a login
 * succeeds.
 */
data class LoginSendToRepositoryDTO(
    var accountNumber: String = "",
    var apiVersion: String? = null,
    var deviceExternalIP: String? = null,
    var deviceFirmware: String? = null,
    var deviceISP: String? = null,
    var deviceIdentifier: String? = null,
    var deviceModel: String? = null,
    var expirationTime: String? = null,
    var devices: Int? = null,
    var location: String? = null,
    var packageName: String? = null,
    var profileId: String? = null,
    var providerId: String? = null,
    var packageId: String? = null,
    var subscriberName: String? = null,
    var timezone: String? = null,
    var version: String? = null,
    var subscriberPin: String? = null,
    var screenSaverTime: Long? = null,
    var logoUrl: String? = null,
    var subscriberId: String? = null,
    var lastName: String? = null,
    var startChannelId: Int? = null,
    var chatPublishKey: String? = null,
    var chatSubscribeKey: String? = null,
    var isGuestMode: Boolean = false,
) {
    /**
     * Only accountNumber decides emptiness. An instance whose other fields are set still counts as
     * empty while accountNumber is "".
     */
    fun isEmpty(): Boolean = accountNumber.isEmpty()
}
