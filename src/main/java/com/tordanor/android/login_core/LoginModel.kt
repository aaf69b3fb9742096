package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.login.LoginDomainState

/**
 * What login keeps between steps: the current state and the flags of the login under way.
 */
class LoginModel {
    var loginDomainState: LoginDomainState = LoginDomainState.Default
    var isReLogin: Boolean = false
    var isThemeSelected: Boolean = false
    var isFirstLogin: Boolean = false
    var isNeedLogOutFacebook: Boolean = false

    /**
     * Where leaving login as a guest goes back to.
     */
    var backToAfterGuestSign: NavigationItems = NavigationItems.HOME

    /**
     * The QR code whose scan is awaited; null when none is.
     */
    var lastQrIdentifier: String? = null

    /**
     * The device types the server knows, and the log tag for serial number warnings.
     */
    val deviceTypeStb: String = "STB"
    val deviceTypeMobile: String = "MOBILE"
    val logKeySerialWarning: String = "LOGIN_SERIAL"

    /**
     * Moves to REQUEST, which keeps the state it replaces; a REQUEST is not wrapped again.
     */
    fun changeStateToRequest(): LoginDomainState {
        if (loginDomainState !is LoginDomainState.REQUEST) loginDomainState = LoginDomainState.REQUEST(loginDomainState)
        return loginDomainState
    }

    /**
     * The state shown before a request or a redirect, else the current one.
     */
    fun getPreviousLoginDomainState(): LoginDomainState = when (val state = loginDomainState) {
        is LoginDomainState.REQUEST -> state.previousState
        is LoginDomainState.REDIRECTING -> state.previousState
        else -> state
    }
}
