package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import dagger.Reusable
import java.util.concurrent.TimeUnit

/**
 * Drives the forgot-password flow: start, code request, reset. Each call maps its result to the
 * next login state.
 */
@Reusable
class LoginUseCase(
    private val loginSystemProvider: LoginSystemProvider,
    val loginModel: LoginModel
) : BaseUseCase {

    /**
     * Must be assigned before any of the suspend calls below, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: LoginRepository

    /**
     * Builds a Verify state that carries over register data and wait time. They are read from the
     * registration state itself, or from the state a pending REQUEST wraps, so a request in flight
     * does not drop them.
     */
    private fun formInAppVerifyState(state: LoginDomainState): InAppState.Verify {
        val registerData =
            when (state) {
                is LoginDomainState.InAppRegistrationState -> {
                    (state.inAppState as? InAppState.Verify)?.registerData
                }
                is LoginDomainState.REQUEST -> {
                    (((state.previousState) as? LoginDomainState.InAppRegistrationState)?.inAppState as? InAppState.Verify)?.registerData
                }
                else -> null
            }

        val verifyWaitTimeMillis =
            when (state) {
                is LoginDomainState.InAppRegistrationState -> {
                    (state.inAppState as? InAppState.Verify)?.codeTimeRetrieve
                }
                is LoginDomainState.REQUEST -> {
                    (((state.previousState) as? LoginDomainState.InAppRegistrationState)?.inAppState as? InAppState.Verify)?.codeTimeRetrieve
                }
                else -> null
            }
        // Any other state yields a Verify with both fields null.
        return InAppState.Verify(codeTimeRetrieve = verifyWaitTimeMillis, registerData = registerData)
    }

    /**
     * Same lookup as above: the subscriber comes from a registration state, directly or through a
     * REQUEST's previous state, else null.
     */
    private fun getSubscriberValue(state: LoginDomainState): Subscriber? = (state as? LoginDomainState.InAppRegistrationState)?.subscriber
        ?: (((state as? LoginDomainState.REQUEST)?.previousState) as? LoginDomainState.InAppRegistrationState)?.subscriber

    @Throws
    suspend fun initiateResetPasswordProcess(account: String) {
        val domain = AppConfigProvider.config.platform
        // Inside with, this is the request result, so data, accountNumber and serialNumber are
        // read from it.
        with(repository.initiateResetPasswordProcess(domain, account)) {
            // Binding the status to a val lets the branches smart-cast it to SUCCESS or ERROR.
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    applyState(
                        nextLoginState = LoginDomainState.ForgotPassword(
                            errorBlock = null,
                            forgotPasswordState = ForgotPasswordState.Begin(
                                account = account,
                                registerData = data,
                                codeTimeRetrieve = 60_000L,
                                retrieveCodeTime = System.currentTimeMillis()
                            ),
                            messageState = InfoMessage(InfoMessageType.RESET_PASSWORD_BEGIN, null)
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    when (requestStatus.internalError) {
                        // These errors stay on the forgot-password flow with an error block; every
                        // other error goes to the shared error handling.
                        InternalErrorResult.PASSWORD_RESET_IS_DISABLED,
                        InternalErrorResult.EMAIL_IS_NOT_VALID,
                        InternalErrorResult.PASSWORD_RESET_IS_NOT_ALLOWED_FOR_ACCOUNT,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_REQUEST_FROM_THIS_API_ARE_ALLOWED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_REQUEST_FROM_THIS_EMAIL_ARE_ALLOWED -> {
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    forgotPasswordState = ForgotPasswordState.Begin(
                                        account = account,
                                        registerData = null,
                                        codeTimeRetrieve = null,
                                        retrieveCodeTime = 0
                                    ),
                                    errorBlock = LoginStateErrorBlock(
                                        status = requestStatus.receivedServerErrorCode,
                                        message = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        updateTimeMillis = System.currentTimeMillis(),
                                        account = accountNumber,
                                        serialNumber = serialNumber
                                    ),
                                    messageState = null
                                )
                            )
                        }
                        else -> {
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }

    @Throws
    suspend fun retrievePasswordVerifyCode(registerData: RegisterData?, email: String) {
        val domain = AppConfigProvider.config.platform
        // A null registerData sends an empty id, so the server, not this code, decides whether the
        // session is valid.
        with(repository.retrievePasswordVerifyCode(domain, (registerData?.id ?: ""), email)) {
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    applyState(
                        nextLoginState = LoginDomainState.ForgotPassword(
                            errorBlock = null,
                            forgotPasswordState = ForgotPasswordState.Verify(
                                codeTimeRetrieve = 60_000L,
                                registerData = registerData,
                                retrieveCodeTimeStart = System.currentTimeMillis(),
                                retrieveCodeEmail = email
                            ),
                            messageState = null
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    when (requestStatus.internalError) {
                        // Only these session and rate-limit errors keep the Verify step; the rest
                        // fall through to the shared error handling.
                        InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_NEW_CODE_REQUEST_ALLOWED,
                        InternalErrorResult.PASSWORD_RESET_TOO_MANY_NEW_CODE_REQUEST,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED -> {
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    forgotPasswordState = ForgotPasswordState.Verify(
                                        codeTimeRetrieve = data?.let { TimeUnit.SECONDS.toMillis(it) },
                                        registerData = registerData,
                                        retrieveCodeTimeStart = System.currentTimeMillis(),
                                        retrieveCodeEmail = email
                                    ),
                                    errorBlock = LoginStateErrorBlock(
                                        status = requestStatus.receivedServerErrorCode,
                                        message = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        updateTimeMillis = System.currentTimeMillis(),
                                        account = accountNumber,
                                        serialNumber = serialNumber
                                    ),
                                    messageState = null
                                )
                            )
                        }
                        else -> {
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }

    @Throws
    suspend fun resetPassword(registerData: RegisterData?, password: String, resetCode: String, email: String?, retrieveCodeTime: Long?, spamBlockTimeStart: Long) {
        val domain = AppConfigProvider.config.platform
        // Same empty-id fallback as the code request; the reset code and new password are sent
        // together in one call.
        with(repository.resetPassword(domain, (registerData?.id ?: ""), password, resetCode)) {
            when (val requestStatus = this.requestStatus) {
                is RequestStatus.SUCCESS -> {
                    applyState(
                        nextLoginState = LoginDomainState.CredentialsTypeSelection(
                            firstLaunch = (isFirstAppLaunch() || loginSystemProvider.isNoraGo()),
                            isInAppRequestOn = isInAppOrSingUpRegistrationOn(),
                            socialLoginConfigInfo = SocialLoginDto(
                                fbAppID = repository.getFacebookAppId(),
                                fbLoginProtocolScheme = repository.getFacebookClientToken(),
                                isFacebookEnabled = repository.getIsFacebookLoginAllowed(),
                                needLogOutFacebook = loginModel.isNeedLogOutFacebook
                            ),
                            activeMessage = InfoMessage(InfoMessageType.PASSWORD_UPDATED, null)
                        )
                    )
                }
                is RequestStatus.ERROR -> {
                    when (requestStatus.internalError) {
                        // Validation and session errors send the user back to ChangePassword with
                        // the entered code and email kept, so they can retry.
                        InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                        InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                        InternalErrorResult.PASSWORD_IS_NOT_VALID,
                        InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_IS_INVALID -> {
                            applyState(
                                nextLoginState = LoginDomainState.ForgotPassword(
                                    forgotPasswordState = ForgotPasswordState.ChangePassword(
                                        registerData = registerData,
                                        retrieveCode = resetCode,
                                        retrieveCodeTimeStart = spamBlockTimeStart,
                                        retrieveCodeEmail = email ?: "",
                                        codeTimeRetrieve = retrieveCodeTime
                                    ),
                                    errorBlock = LoginStateErrorBlock(
                                        status = requestStatus.receivedServerErrorCode,
                                        message = requestStatus.message,
                                        false,
                                        null,
                                        internalError = requestStatus.internalError,
                                        updateTimeMillis = System.currentTimeMillis(),
                                        account = accountNumber,
                                        serialNumber = serialNumber
                                    ),
                                    messageState = null
                                )
                            )
                        }
                        else -> {
                            handleErrorStatus(requestStatus = requestStatus, result = this, announcementList = null)
                        }
                    }
                }
            }
        }
    }
}
