package com.tordanor.android.login_core.entity

import com.tordanor.android.base_core.domain.announcement.AnnouncementList

/**
 * The server's answer to a login. On success it has the account in loginData and the features the
 * account may use; on an error, what the error needs (redirectUrl, spamBlockTime in seconds).
 */
data class LoginNetResult(
    val loginData: LoginData? = null,
    val isToa: Boolean? = null,
    val announcements: AnnouncementList? = null,
    val redirectUrl: String? = null,
    val spamBlockTime: Long? = null,
    var isLibraryEnabled: Boolean? = null,
    val isEpgEnabled: Boolean? = null,
    val isTvEnabled: Boolean? = null,
    val isMoviesEnabled: Boolean? = null,
    val isCatchUpEnabled: Boolean? = null,
    val isTvshowEnabled: Boolean? = null,
)

/**
 * The logged-in account and device, as login stores them in LoginSendToRepositoryDTO.
 */
data class LoginData(
    val accountNumber: String = "",
    val apiVersion: String? = null,
    val deviceExternalIP: String? = null,
    val deviceFirmware: String? = null,
    val deviceISP: String? = null,
    val deviceIdentifier: String? = null,
    val deviceModel: String? = null,
    val expirationTime: String? = null,
    val devices: Int? = null,
    val location: String? = null,
    val packageName: String? = null,
    val profileId: String? = null,
    val providerId: String? = null,
    val packageId: String? = null,
    val subscriberName: String? = null,
    val timezone: String? = null,
    val version: String? = null,
    val subscriberPin: String? = null,
    val screenSaverTime: Long? = null,
    val logoUrl: String? = null,
    val subscriberId: String? = null,
    val lastName: String? = null,
    val startChannelId: Int? = null,
)
