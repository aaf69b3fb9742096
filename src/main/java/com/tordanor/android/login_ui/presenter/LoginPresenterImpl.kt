/*
 * Implements LoginPresenter as a thin layer over LoginUseCase. Every call is forwarded one to one,
 * so this class holds no state apart from the use case reference it receives by injection. Actions
 * go into useCase.onAction. Results come back through the use case's loginDomainState flow, which
 * is returned as the same object, so every collector shares one stream. Getters read the use
 * case's properties or methods at call time.
 */
package com.tordanor.android.login_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.BasePresenter
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.login_core.LoginUseCase
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow

class LoginPresenterImpl @Inject constructor(private var useCase: LoginUseCase) : LoginPresenter, BasePresenter {

    override fun refreshEvent(event: Event) {

    }

    override fun onAction(action: Action) {
        useCase.onAction(action)
    }

    /**
     * The use case's flow is handed out as is, with no wrapping or buffering added here.
     */
    override fun linkDomainState(): SharedFlow<LoginDomainState> {
        return useCase.loginDomainState
    }

    override fun getAppLogoID(theme: AppTheme): Int = useCase.getAppLogoID(theme)

    override fun getApplicationLogoID(): Int = useCase.getApplicationLogoID()

    override fun getApplicationLogoIDForDarkTheme(): Int = useCase.getApplicationLogoIDForDarkTheme()

    override fun getAccountNumber(): String = useCase.getAccountNumber()

    override fun getSerialNumber(): String = useCase.getSerialNumber()

    override fun isNoraGo(): Boolean = useCase.isNoraGo()

    /**
     * Reads the use case's externalIP property at each call.
     */
    override fun getExternalIPForDebug(): String = useCase.externalIP

    /**
     * The interface declares String? here, but this override narrows the return type to a non-null
     * String.
     */
    override fun getPID(): String = useCase.getPID()

    /**
     * Reads useCase.loginState at call time; StbLoginViewModel relies on this for its field
     * validation.
     */
    override fun getLoginState(): LoginDomainState = useCase.loginState

    override fun isShowQRCodeScanToRegister(): Boolean = useCase.isShowQRCodeScanToRegister()

    override fun isQrLoginFeatureEnabledInFirebase(): Boolean = useCase.isQrLoginFeatureEnabledInFirebase()
}
