package com.tordanor.android.base_core.domain.login

/**
 * The Facebook sign-in settings a login screen needs. isNeedLogOutFacebook asks the screen to log the
 * Facebook session out.
 */
data class SocialLoginDto(
    val facebookAppId: String? = null,
    val facebookClientToken: String? = null,
    val isFacebookLoginAllowed: Boolean = false,
    val isNeedLogOutFacebook: Boolean = false,
)
