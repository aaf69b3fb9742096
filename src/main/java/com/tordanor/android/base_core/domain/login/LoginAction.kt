/*
 * Defines the closed set of login actions as LoginAction subtypes of BaseAction: actions with no
 * inputs are singleton objects, and actions with inputs are data classes whose fields carry them.
 */
package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.BasePresenter
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.Profile

/**
 * Being sealed, every subtype is known at compile time, so a when over LoginAction can be checked
 * for exhaustiveness without an else branch.
 */
sealed class LoginAction : BaseAction() {
    data class InitialAction(val presenter: BasePresenter?, val isNeedClear: Boolean) : LoginAction()
    object BackAction : LoginAction()
    /**
     * Every field defaults to null except validationErrorMessage and isGuestMode, which each
     * caller must pass, even if only as null or false.
     */
    data class OnLoginAction(val pid: String? = null,
                             val userName: String? = null,
                             val password: String? = null,
                             val linkCode: String? = null,
                             val securityCode: String? = null,
                             val validationErrorMessage: String?,
                             val accessToken: String? = null,
                             val isGuestMode: Boolean) : LoginAction()

    data class OnCreateProfileAction(val profileName : String) : LoginAction()
    data class OnChooseProfileAction(val profile: Profile) : LoginAction()

    data class SendSecurityCodeAction(val code: String?) : LoginAction()

    object OnSpamBlockFinished : LoginAction()

    object AcceptToaAction : LoginAction()
    object SelectLinkCodeStateAction : LoginAction()

    object GenerateQRCodeStateAction : LoginAction()
    object StartQRCodeAwaitingAction : LoginAction()
    object CancelQRCodeAwaitingAction : LoginAction()
    object RefreshQRCodeAction : LoginAction()

    /**
     * Omitting subState leaves it null.
     */
    data class SelectUswPasStateAction(val subState: CredentialUsPswSubState? = null) : LoginAction()
    object SelectCredentialsTypeStateAction : LoginAction()
    object SelectCreateProfileStateAction : LoginAction()

    /**
     * When backTo is not given it falls back to NavigationItems.HOME.
     */
    data class UpdateModelAction(val item: NavigationItems, val backTo: NavigationItems = NavigationItems.HOME) : LoginAction()
    data class ForgotPasswordAction(val forgotPassword: ForgotPassword) : LoginAction()
    data class InAppRegistrationAction(val inAppRegistrationAction: InAppRegistration, val subState: InAppRegistrationSubState? = null) : LoginAction()

    /**
     * smsCode and id are nullable, while phoneNumber and state are always required; each
     * phone-number action below carries a LoginDomainState alongside its inputs.
     */
    data class LoginViaPhoneNumberAction(val phoneNumber: String, val smsCode: String?, val id: String?, val state : LoginDomainState) : LoginAction()
    data class InitLoginViaPhoneNumberAction(val phoneNumber: String, val state : LoginDomainState) : LoginAction()
    data class RequestNewCodeForLoginViaPhoneNumber(val phoneNumber: String, val id: String?, val state : LoginDomainState) : LoginAction()
}
