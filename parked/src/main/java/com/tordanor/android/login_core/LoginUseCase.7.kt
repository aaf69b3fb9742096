package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.login_core.domain.formSpamBlockState
import com.tordanor.android.login_core.entity.LoginNetResult
import dagger.Reusable
import javax.inject.Inject

@Reusable
class LoginUseCase @Inject constructor(
    private val repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    private val masterBrain: MasterBrain,
    private val loginModel: LoginModel,
) : BaseUseCase {

    // Maps a failed login result onto the next login state or error action.
    private suspend fun processError(
        loginResult: DataResult<LoginNetResult>,
        requestStatus: RequestStatus.ERROR,
        validPid: String?,
        userName: String?,
        password: String?,
        linkCode: String?,
        securityCode: String?,
        accessToken: String?
    ) {
        // Every branch ends the call itself, so no error is handled twice. Only the else branch
        // reaches the end of the method.
        when (requestStatus.internalError) {
            InternalErrorResult.GUEST_DISABLED -> {
                // Guest mode is switched off before retrying, so the retry runs with guest mode
                // disabled. The retry is not marked as following a redirect.
                repository.setGuestModeEnable(false)
                loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isAfterRedirect = false)
                return
            }
            InternalErrorResult.BAD_CREDENTIALS -> {
                // The state to show depends on the state the user came from, not on the current
                // one.
                when (val state = loginModel.getPreviousLoginDomainState()) {
                    LoginDomainState.BEGIN -> {
                        if (isFirstAppLaunch()) {
                            LoginDomainState.ThemeSelect
                        } else {
                            // With no stored PID on a NoraGo build, the user must pick a provider
                            // first. A pin-only build goes to link-code entry. Otherwise the user
                            // chooses the credential type.
                            if ((getPID() == null || getPID().isNullOrEmpty()) && AppConfigProvider.config.isNoraGo) {
                                setupProviderState()
                            } else if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                                setupCredentialLinkCodeState()
                            } else {
                                chooseStateSelectCredsOrUsrPsw()
                            }
                        }
                    }

                    is LoginDomainState.REDIRECTING -> {
                        chooseStateSelectCredsOrUsrPsw()
                    }

                    is LoginDomainState.CredentialLink -> {
                        state.let {
                            (it as LoginDomainState.CredentialLink).setLoginStateErrorBlock(
                                LoginStateErrorBlock(
                                    isLastStateChanged = requestStatus.receivedServerErrorCode,
                                    isWrongPidMessage = requestStatus.message.takeIf { message -> message.isNotBlank() },
                                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                                    isHowToScanProviderVisible = null,
                                    callError = requestStatus.internalError,
                                    userName = getAccountNumber(),
                                    serialNumber = coreSystemProvider.getSerial(),
                                )
                            )
                            applyState(it)
                        }
                    }

                    else -> {
                        (state as? LoginDomainState.CredentialUsPsw)?.setLoginStateErrorBlock(
                            LoginStateErrorBlock(
                                isLastStateChanged = requestStatus.receivedServerErrorCode,
                                isWrongPidMessage = requestStatus.message.takeIf { it.isNotBlank() },
                                isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                                isHowToScanProviderVisible = null,
                                callError = requestStatus.internalError,
                                userName = getAccountNumber(),
                                serialNumber = getSerialNumber(),
                            )
                        )
                        // Only a CredentialUsPsw state gets the error block. Any other previous
                        // state is reapplied unchanged.
                        applyState(state)
                    }
                }
                return
            }
            InternalErrorResult.DEVICE_HAS_NO_SUBSCRIBER -> {
                val storedData = repository.getLoginStoredData()

                // With guest mode on, the failed login is retried as following a redirect, before
                // stored data is looked at.
                if (repository.getIsGuestModeEnabled()) {
                    loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isAfterRedirect = true)
                    return
                }

                // Empty stored data means there is nothing to fall back on, so an entry state is
                // chosen from the config. Otherwise the stale stored data is dropped and the error
                // is reported.
                if (storedData.isEmpty()) {
                    if ((getPID() == null || getPID().isNullOrEmpty()) && AppConfigProvider.config.isNoraGo) {
                        setupProviderState()
                    } else if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState()
                    } else {
                        chooseStateSelectCredsOrUsrPsw()
                    }
                } else {
                    repository.clearLoginStoredData()
                    // Re-login is turned off before the error is shown, so the failure does not
                    // trigger another automatic attempt.
                    loginModel.setReLogin(false)
                    handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
                }
                return
            }
            InternalErrorResult.DEVICE_ASSIGNED_TO_ANOTHER_SUBSCRIBER -> {
                // Stored login data is cleared before the error is shown, so it is not reused
                // against the other subscriber.
                repository.clearLoginStoredData()
                handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
                return
            }
            InternalErrorResult.LOGIN_SECURITY_CODE -> {
                // The security-code state carries the server error and message, so the prompt can
                // show why it appeared.
                val loginData = LoginStateErrorBlock(
                    isLastStateChanged = requestStatus.receivedServerErrorCode,
                    isWrongPidMessage = requestStatus.message.takeIf { it.isNotBlank() },
                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                    isHowToScanProviderVisible = null,
                    callError = requestStatus.internalError,
                    userName = getAccountNumber(),
                    serialNumber = getSerialNumber(),
                )

                setupSecurityCodeState(loginData, validPid, password, userName, linkCode, accessToken)
                return
            }
            InternalErrorResult.REDIRECT -> {
                val redirectUrl = loginResult.data?.redirectUrl
                // A redirect without a URL is reported as an error. No redirect, feature fetch or
                // state change happens then.
                if (redirectUrl != null) {
                    repository.redirect(redirectUrl)
                } else {
                    masterBrain.onAction(BrainAction.ErrorAction(
                        DataResult.error("redirect URL is absent")
                    ))
                    return
                }

                // Features are fetched only after the redirect is applied, so the request goes to
                // the redirected target.
                val deliveryFeatureResult = setupIsFeaturesData()

                // A checkIsWG0062 status is reported as a geo-block error, and the redirect state
                // is never set.
                if (deliveryFeatureResult.requestStatus.checkIsWG0062()) {
                    masterBrain.onAction(BrainAction.ErrorAction(
                        DataResult.error(
                            requestInfo = (deliveryFeatureResult.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                            externalServerError = deliveryFeatureResult.data,
                            internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK,
                        )
                    ))
                    return
                } else {
                    setupRedirectState()
                }

                // Guest mode is read after the redirect. If it is on, the redirect counts as
                // interrupted and login is retried.
                val redirectInterrupted = repository.getIsGuestModeEnabled()
                // Coming from provider selection without guest mode, the user is sent to
                // credential entry instead of being logged in again.
                if (getPreviousLoginDomainState() is LoginDomainState.PROVIDER && !redirectInterrupted) {
                    if (AppConfigProvider.config.isOnlyPinLoginAvailable) {
                        setupCredentialLinkCodeState(null)
                    } else {
                        chooseStateSelectCredsOrUsrPsw()
                    }
                } else {
                    loginDefault(validPid, userName, password, linkCode, securityCode, accessToken, isAfterRedirect = false)
                }
                return
            }
            InternalErrorResult.WRONG_PID -> {
                // The error is always tagged WRONG_PID here, whatever the status carried.
                val loginData = LoginStateErrorBlock(
                    isLastStateChanged = requestStatus.receivedServerErrorCode,
                    isWrongPidMessage = requestStatus.message.takeIf { it.isNotBlank() },
                    isHowToScanLinkVisible = coreSystemProvider.isAutoLogin() && repository.isFirstAppLaunch(),
                    isHowToScanProviderVisible = null,
                    callError = InternalErrorResult.WRONG_PID,
                    userName = getAccountNumber(),
                    serialNumber = coreSystemProvider.getSerial(),
                )
                val providerState = LoginDomainState.PROVIDER(
                    loginData,
                    isFirstAppLaunch()
                )

                // The stored PID and the redirect are cleared before the provider state is shown,
                // so the next attempt starts from a fresh provider choice.
                repository.clearStoredPid()
                repository.resetRedirect()
                applyState(providerState)
                return
            }
            InternalErrorResult.SPAM_BLOCK -> {
                // The block time may be null when the result carries no data. formSpamBlockState
                // receives it as is.
                val spamBlockTime = loginResult.data?.spamBlockTime
                // The password-reset popup is offered unless the device is a TV box. NoraGo, theme
                // selection or guest-mode config enable it even on a TV box.
                val spamState = formSpamBlockState(
                    prevDomainState = loginModel.getPreviousLoginDomainState(),
                    domainStateTime = spamBlockTime,
                    errorData = requestStatus,
                    serialNumber = getSerialNumber(),
                    loginDataFromRepository = getAccountNumber(),
                    isResetPasswordAllowed = repository.getIsResetPasswordAllowed(),
                    isPasswordResetPopupEnabled = !coreSystemProvider.isDeviceTVBox
                            || loginSystemProvider.isNoraGo()
                            || isThemeSelectNeed()
                            || AppConfigProvider.config.isGuestMode
                )
                applyState(spamState)
                return
            }
            else -> {
                // Re-login is turned off for any unlisted error before the generic error handling
                // runs.
                loginModel.setReLogin(false)
                handleErrorStatus(requestStatus, loginResult, loginResult.data?.announcements)
            }
        }
    }

}
