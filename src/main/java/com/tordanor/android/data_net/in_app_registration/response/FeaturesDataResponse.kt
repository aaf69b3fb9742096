/*
 * Holds the feature switches and an optional country location that Gson reads from a JSON response
 * by the serialized key names; each switch reads false and the location null whenever its key is
 * absent.
 */
package com.tordanor.android.data_net.in_app_registration.response

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.login.entity.FeaturesCountryInfoDTO

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can
 * call, which keeps these defaults for absent keys.
 */
data class FeaturesDataResponse(
    @field:SerializedName("guestModeEnabled") val isGuestModeEnabled: Boolean = false,
    @field:SerializedName("registrationEnabled") val isRegistrationEnabled: Boolean = false,
    @field:SerializedName("resetPasswordEnabled") val isResetPasswordEnabled: Boolean = false,
    @field:SerializedName("facebookLoginEnabled") val isFacebookEnabled: Boolean = false,
    @field:SerializedName("signInByQrCodeEnabled") val isSignInByQrCodeEnabled: Boolean = false,
    @field:SerializedName("signInWithPhoneEnabled") val isSignInWithPhoneEnabled: Boolean = false,
    @field:SerializedName("countryLocation") val countryLocation: FeaturesCountryInfoDTO? = null
)
