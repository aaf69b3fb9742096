/*
 * Defines the contract between the login view model and the login logic: it takes actions in,
 * exposes login domain state as a SharedFlow, and answers synchronous getters for logos, device
 * identifiers and feature flags.
 */
package com.tordanor.android.login_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.BasePresenter
import com.tordanor.android.base_core.domain.login.LoginDomainState
import kotlinx.coroutines.flow.SharedFlow

interface LoginPresenter : BasePresenter {

    fun onAction(action: Action)

    /**
     * The login screen observes results through this flow rather than through return values from
     * onAction.
     */
    fun linkDomainState(): SharedFlow<LoginDomainState>

    fun getAppLogoID(theme: AppTheme): Int

    fun getApplicationLogoID(): Int
    fun getApplicationLogoIDForDarkTheme(): Int

    fun getAccountNumber(): String

    fun getSerialNumber(): String

    fun getPID(): String?

    fun isNoraGo(): Boolean

    /**
     * Returns the current state snapshot, which callers use for synchronous checks.
     */
    fun getLoginState(): LoginDomainState

    fun getExternalIPForDebug(): String

    fun isShowQRCodeScanToRegister(): Boolean

    fun isQrLoginFeatureEnabledInFirebase(): Boolean
}
