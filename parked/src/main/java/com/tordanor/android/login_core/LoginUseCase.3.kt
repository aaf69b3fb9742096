package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.CredentialUsPswSubState
import com.tordanor.android.base_core.domain.login.InAppRegistrationSubState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.InitPhoneDataDTO
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.login_core.utils.IsoUtils
import dagger.Reusable
import javax.inject.Inject

@Reusable
class LoginUseCase @Inject constructor(
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    internal val loginModel: LoginModel
) : BaseUseCase {

    /**
     * Must be assigned before any call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var repository: LoginRepository

    internal suspend fun initLoginViaPhoneNumber(phoneNumber: String, loginDomainState: LoginDomainState) {
        // The request state is applied before the network call, so the screen shows progress while
        // it runs.
        val requestState = loginModel.changeStateToRequest()
        applyState(requestState)
        val result = repository.initLoginViaPhoneNumber(AppConfigProvider.getConfig().platform, phoneNumber)
        val requestStatus = result.requestStatus
        when (requestStatus) {
            is RequestStatus.ERROR -> {
                when (requestStatus.internalError) {
                    InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                    InternalErrorResult.PHONE_NUMBER_NOT_VALID,
                    InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS,
                    InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> {
                        // Exhausted attempts block for 5 minutes, otherwise the server tells the remaining time
                        val remainSpamBlockInMillis = if (requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED
                            || requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED
                        ) {
                            // A zero wait is never used here: the fixed wait applies to those two
                            // errors, and any other error takes the server's remainsSeconds, e.g.
                            // 42 becomes 42000 ms. With no data or no remainsSeconds the wait
                            // stays null.
                            300000L
                        } else (result.data as InitPhoneDataDTO?)?.remainsSeconds?.let { (it * 1000).toLong() }
                        // The wait time goes into the error block and into the phone sub-state, so
                        // both the message and the countdown see the same value.
                        val block = LoginStateErrorBlock(
                            requestStatus.receivedServerErrorCode, requestStatus.message, false,
                            remainSpamBlockInMillis, requestStatus.internalError, null, accountNumber, coreSystemProvider.getSerial()
                        )
                        // A registration screen stays in registration, reset to Creating. Any
                        // other state falls back to the username/password form on its phone tab,
                        // like CredentialUsPsw.
                        val newState = when (loginDomainState) {
                            is LoginDomainState.CredentialUsPsw -> {
                                // The flag is true on any non-TV-box device. On a TV box it is
                                // true only for NoraGo, a needed theme selection or guest mode.
                                LoginDomainState.CredentialUsPsw(
                                    block, repository.getIsResetPasswordAllowed(), !coreSystemProvider.isDeviceTVBox
                                            || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.getConfig().isGuestMode,
                                    isInAppOrSingUpRegistrationOn(), formSocialDTO(),
                                    CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), remainSpamBlockInMillis)
                                )
                            }

                            is LoginDomainState.InAppRegistrationState -> {
                                val currentSubState = InAppState.Creating
                                LoginDomainState.InAppRegistrationState(currentSubState, block, null, null,
                                    InAppRegistrationSubState.Phone(
                                        null,
                                        IsoUtils.getPhonePrefix(repository.getCountryIso()),
                                        remainSpamBlockInMillis,
                                        null
                                    )
                                )
                            }

                            else -> {
                                LoginDomainState.CredentialUsPsw(
                                    block, repository.getIsResetPasswordAllowed(), !coreSystemProvider.isDeviceTVBox
                                            || loginSystemProvider.isNoraGo || isThemeSelectNeed() || AppConfigProvider.getConfig().isGuestMode,
                                    isInAppOrSingUpRegistrationOn(), formSocialDTO(),
                                    CredentialUsPswSubState.Phone(IsoUtils.getPhonePrefix(repository.getCountryIso()), remainSpamBlockInMillis)
                                )
                            }
                        }
                        applyState(newState)
                    }

                    else -> {
                        // Errors not listed above go to the shared handling with no extra data.
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }

            is RequestStatus.SUCCESS -> {
                // The calling state travels with the verify state, so it stays reachable from the
                // code screen.
                val newState = LoginDomainState.VerifySmsCode(phoneNumber, (result.data as InitPhoneDataDTO?)?.id, null, null, null, loginDomainState)
                applyState(newState)
            }

            else -> {}
        }
    }

    internal suspend fun requestNewCodeForLoginViaPhoneNumber(
        phoneNumber: String,
        id: String?,
        state: LoginDomainState
    ) {
        val requestState = loginModel.changeStateToRequest()
        this.applyState(requestState)
        // Without a session id there is no code to renew, so no request is sent.
        if (id == null) return
        val result = repository.requestNewCodeForPhoneNumberLogin(
            AppConfigProvider.getConfig().platform, id
        )
        val requestStatus = result.requestStatus
        when (requestStatus) {
            is RequestStatus.ERROR -> {
                when (requestStatus.internalError) {
                    InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                    InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
                    InternalErrorResult.TOO_MANY_NEW_SMS_CODE_REQUESTS,
                    InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                    InternalErrorResult.NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                    InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED -> {
                        // Exhausted attempts block for 5 minutes, otherwise the server tells the remaining time
                        val remainSpamBlockInMillis = if (requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED
                            || requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED
                        ) {
                            300000L
                        } else (result.data as InitPhoneDataDTO?)?.remainsSeconds?.let { (it * 1000).toLong() }
                        // Unlike the first request, the wait is not kept in this block. It is
                        // passed to VerifySmsCode below, so the user stays on the code screen.
                        val block = LoginStateErrorBlock(
                            requestStatus.receivedServerErrorCode, requestStatus.message, false,
                            null, requestStatus.internalError,
                            forgotPasswordForcedPhoneErrField = null,
                            deviceDesc = coreSystemProvider.getSerial()
                        )
                        val newState = LoginDomainState.VerifySmsCode(phoneNumber, id, remainSpamBlockInMillis, block, null, state)
                        applyState(newState)
                    }

                    else -> {
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }

            is RequestStatus.SUCCESS -> {
                val newState = LoginDomainState.VerifySmsCode(phoneNumber, id, null, null, null, state)
                applyState(newState)
            }

            else -> {}
        }
    }

    /**
     * The credential type choice, with QR login, is offered only on TV boxes with QR login on.
     * Every other case opens username/password directly.
     */
    internal suspend fun chooseStateSelectCredsOrUsrPsw() {
        if (coreSystemProvider.isDeviceTVBox) {
            val isLoginByQrCodeEnabled = AppConfigProvider.getConfig().getIsLoginByQREnabled()
            if (isLoginByQrCodeEnabled) {
                setupSelectCredentialsTypeState()
            } else {
                setupCredentialUswPswState()
            }
        } else {
            setupCredentialUswPswState()
        }
    }

    internal suspend fun setupValidationErrorState(validationErrorMessage: String?) {
        val currentState = loginModel.getLoginDomainState()
        val errorBlock = LoginStateErrorBlock(
            null, validationErrorMessage, false, null, null, null,
            accountNumber, coreSystemProvider.getSerial()
        )
        when (currentState) {
            is LoginDomainState.PROVIDER -> {
                // Redirect, stored pid and login data are cleared before the provider state is
                // rebuilt, so it starts with none of them.
                repository.resetRedirect()
                repository.clearStoredPid()
                repository.clearLoginStoredData()
                setupProviderState(errorBlock)
            }

            is LoginDomainState.CredentialUsPsw -> {
                // The current sub-state is passed back, so the user stays on the same tab with the
                // new message.
                setupCredentialUswPswState(
                    errorBlock,
                    (currentState as? LoginDomainState.CredentialUsPsw)?.credentialUsPswSubState
                )
            }

            is LoginDomainState.CredentialLink -> {
                val stateLink = currentState as? LoginDomainState.CredentialLink
                stateLink?.loginStateErrorBlock = null
            }

            else -> {}
        }
    }

    /**
     * Each state is rebuilt with no error block. Its own entered values, like the sub-state or the
     * security code fields, are kept.
     */
    internal suspend fun finishSpamBlock() {
        val currentState = loginModel.getLoginDomainState()
        when (currentState) {
            is LoginDomainState.CredentialLink -> {
                setupCredentialLinkCodeState()
            }

            is LoginDomainState.CredentialUsPsw -> {
                setupCredentialUswPswState(null, currentState.credentialUsPswSubState)
            }

            is LoginDomainState.PROVIDER -> {
                setupProviderState()
            }

            is LoginDomainState.SecurityCode -> {
                // Credentials and tokens are copied from the current state, so the security code
                // step goes on after the block ends.
                setupSecurityCodeState(
                    pid = currentState.pid,
                    login = currentState.userName,
                    psw = currentState.psw,
                    lincCode = currentState.lincCode,
                    accessToken = currentState.accessToken
                )
            }

            is LoginDomainState.InAppRegistrationState -> {
                val domainState = loginModel.getLoginDomainState()
                // The error block and both trailing fields are reset to null. The verify state and
                // subscriber value are taken again from the current state.
                val initState = LoginDomainState.InAppRegistrationState(
                    formInAppVerifyState(domainState), null, getSubscriberValue(domainState), null, null
                )
                applyState(initState)
            }

            else -> {}
        }
    }

}
