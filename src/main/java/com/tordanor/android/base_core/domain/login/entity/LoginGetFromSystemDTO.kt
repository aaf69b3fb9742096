package com.tordanor.android.base_core.domain.login.entity

/**
 * The device's identity for login. versionSerialNumberType is the version of the algorithm that
 * generated the serial number.
 */
data class LoginGetFromSystemDTO(
    val macAddress: String,
    val serialNumber: String,
    val versionSerialNumberType: Int,
)
