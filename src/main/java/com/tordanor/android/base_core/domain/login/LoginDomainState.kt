/*
 * A sealed hierarchy of login-flow states, where each variant carries only the data its step
 * needs, such as error blocks, credentials, profiles, QR data or an info message. The base class
 * gives every state an optional info message and a navigation item that defaults to LOGIN. Only
 * ChooseProfile and CreateProfile change that navigation item. Only InAppRegistrationState,
 * ForgotPassword, CredentialsTypeSelection and VerifySmsCode pass their own info message up to the
 * base. Because the class is sealed, a when over it can be exhaustive.
 */
package com.tordanor.android.base_core.domain.login

import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.announcement.AnnouncementList
import com.tordanor.android.base_core.domain.login.entity.LoginAnnouncement

/**
 * navItem is nullable, but every variant shown either keeps the LOGIN default or passes a non-null
 * value.
 */
sealed class LoginDomainState(open val infoMessage: InfoMessage<InfoMessageType>? = null, val navItem: NavigationItems? = NavigationItems.LOGIN) {
    /**
     * The object states are singletons, so they compare by identity and hold no data.
     */
    object Default : LoginDomainState()
    object BEGIN : LoginDomainState()
    object Logout : LoginDomainState()
    object ThemeSelect : LoginDomainState()
    data class SUCCESS(val isNPAWEnable: Boolean) : LoginDomainState()
    object ProfileSelect : LoginDomainState()

    data class InAppRegistrationState(
        val inAppState: InAppState,
        var loginStateErrorBlock: LoginStateErrorBlock?,
        var subscriber: Subscriber?,
        override val infoMessage: InfoMessage<InfoMessageType>?,
        val inAppRegistrationSubState: InAppRegistrationSubState?,
    ) : LoginDomainState(infoMessage)

    data class ForgotPassword(
        var loginStateErrorBlock: LoginStateErrorBlock?,
        var passwordState: ForgotPasswordState,
        override val infoMessage: InfoMessage<InfoMessageType>?,
    ) : LoginDomainState(infoMessage)

    data class LoginByQR(val qrData: QRCodeDataDTO?, var loginStateErrorBlock: LoginStateErrorBlock?) : LoginDomainState()
    data class PROVIDER(var loginStateErrorBlock: LoginStateErrorBlock?, var showBackButton: Boolean) : LoginDomainState()
    data class ChooseProfile(val profiles: List<Profile>) : LoginDomainState(navItem = NavigationItems.LOGIN_CHOOSE_PROFILE)
    /**
     * REQUEST keeps the state it replaced, so states can nest; a REQUEST may wrap another REQUEST.
     */
    data class REQUEST(val previousState: LoginDomainState) : LoginDomainState()
    data class REDIRECTING(val previousState: LoginDomainState) : LoginDomainState()
    /**
     * Only showBackButton, socialLoginDto and infoMessage must be supplied, and infoMessage must
     * be passed even when it is null.
     */
    data class CredentialsTypeSelection(
        val qrData: QRCodeDataDTO? = null,
        var loginStateErrorBlock: LoginStateErrorBlock? = null,
        var showBackButton: Boolean,
        val isInAppEnable: Boolean = false,
        val socialLoginDto: SocialLoginDto,
        override val infoMessage: InfoMessage<InfoMessageType>?
    ) : LoginDomainState(infoMessage)

    object CreateProfile : LoginDomainState(navItem = NavigationItems.LOGIN_CREATE_PROFILE)
    /**
     * Unlike in CredentialsTypeSelection, socialLoginDto is nullable here and the info message
     * stays at the base default of null.
     */
    data class CredentialUsPsw(
        var loginStateErrorBlock: LoginStateErrorBlock?,
        var isResetPasswordAvailable: Boolean,
        var showBackButton: Boolean,
        val isInAppEnable: Boolean = false,
        val socialLoginDto: SocialLoginDto?,
        val credentialUsPswSubState: CredentialUsPswSubState? = null
    ) : LoginDomainState()

    data class CredentialLink(var loginStateErrorBlock: LoginStateErrorBlock?, val isBackButtonEnable: Boolean) : LoginDomainState()
    /**
     * In these data classes the var fields take part in equals and hashCode, so changing one after
     * construction changes how the state compares.
     */
    data class SecurityCode(
        var loginStateErrorBlock: LoginStateErrorBlock?,
        var pid: String? = null,
        var psw: String? = null,
        var userName: String? = null,
        var linkCode: String? = null,
        val externalIp: String? = null,
        val accessToken: String? = null
    ) : LoginDomainState()

    data class TOA(val toaAnnouncement: LoginAnnouncement?) : LoginDomainState()

    data class ERROR(var loginStateErrorBlock: LoginStateErrorBlock?, var announcement: AnnouncementList? = null) : LoginDomainState()
    /**
     * The wrapped state is stored as given.
     */
    data class VerifySmsCode(
        val phoneNumber: String,
        val id: String?,
        val codeTimeRetrieve: Long?,
        var loginStateErrorBlock: LoginStateErrorBlock?,
        override val infoMessage: InfoMessage<InfoMessageType>?,
        val state: LoginDomainState,
    ) : LoginDomainState(infoMessage)
}
