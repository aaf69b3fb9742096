/*
 * Carries on/off flags for login-related features and an optional country ISO code that defaults
 * to null when omitted.
 */
package com.tordanor.android.base_core.domain.login

data class FeaturesDataDto(
    val isRegistrationEnabled: Boolean,
    val isResetPasswordEnabled: Boolean,
    val isFacebookLoginEnable: Boolean,
    val isGuestModeEnable: Boolean,
    val isSignInByQrCodeEnabled: Boolean,
    val isSignInWithPhoneEnabled: Boolean,
    val countryIso: String? = null
)
