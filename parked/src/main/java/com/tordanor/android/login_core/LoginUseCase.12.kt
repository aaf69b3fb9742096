package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.entity.RegisterStatus
import com.tordanor.android.base_core.domain.push.PushProvider
import com.tordanor.android.login_core.entity.EmailConfirmationDto
import dagger.Reusable
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dagger may reuse one instance here but does not promise a single one, so each injection point
 * may get its own.
 */
@Reusable
class LoginUseCase @Inject constructor(
    private val loginSystemProvider: LoginSystemProvider,
    private val pushProvider: PushProvider,
    private val defaultScope: DefaultDomainScope,
    internal val loginModel: LoginModel
) : BaseUseCase {

    /**
     * Must be assigned before any of the suspend functions below run, or the first access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var repository: LoginRepository

    private fun getPushToken() {
        // The token arrives through a callback, and the send is launched in defaultScope so that
        // the caller never waits on the network.
        pushProvider.getToken { token ->
            sendPushToken(token)
        }
    }

    private fun sendPushToken(token: String) {
        defaultScope.launch {
            sendPushTokenWork(token, this@LoginUseCase)
        }
    }

    internal suspend fun setupCreateAccountVerifyState() {
        var state = loginModel.loginDomainState
        applyState(
            LoginDomainState.InAppRegistrationState(
                formInAppVerifyState(state),
                null,
                getSubscriberValue(state),
                null,
                null
            )
        )
    }

    internal suspend fun sendCreateAccountVerifyCode(subscriberId: String, verifyCode: String) {
        val platform = AppConfigProvider.getConfig().platform
        val result = repository.sendVerifyCode(platform, subscriberId, verifyCode)
        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> verifySuccess(platform, subscriberId)
            is RequestStatus.ERROR -> {
                // The when subject is not bound to a name, so the status has to be cast again to
                // reach its error fields.
                val error = result.requestStatus as RequestStatus.ERROR
                when (error.internalError) {
                    InternalErrorResult.WRONG_CODE_ATTEMPTS_EXCEEDED,
                    InternalErrorResult.WRONG_CODE_LIMITATION_IS_EXCEEDED,
                    InternalErrorResult.CODE_WAS_RESENT_WITH_A_DELAY -> {
                        val state = loginModel.loginDomainState
                        // The data may be absent on error, in which case the block carries no
                        // remaining seconds.
                        val resultData = result.data as EmailConfirmationDto?
                        applyState(
                            LoginDomainState.InAppRegistrationState(
                                formInAppVerifyState(state),
                                LoginStateErrorBlock(
                                    error.receivedServerErrorCode,
                                    error.message,
                                    false,
                                    resultData?.remainsSeconds,
                                    error.internalError,
                                    System.currentTimeMillis(),
                                    accountNumber,
                                    serialNumber,
                                ),
                                getSubscriberValue(state),
                                null,
                                null
                            )
                        )
                    }
                    // An already registered subscriber is treated like a correct code and goes
                    // through the same status polling.
                    InternalErrorResult.SUBSCRIBER_HAS_REGISTERED -> verifySuccess(platform, subscriberId)
                    else -> handleErrorStatus(error, result, null)
                }
            }
        }
    }

    private suspend fun verifySuccess(platform: String, subscriberId: String) {
        // State is read once before polling, so the subscriber value stays the same even if
        // loginModel changes while the loop waits.
        var state = loginModel.loginDomainState
        var loginSystemData = loginSystemProvider.loginSystemData
        var result: DataResult<RegisterStatus>
        var status: RegisterStatus? = null
        // Poll the registration status once a second until it leaves the pending states
        do {
            // The wait comes before the check, so the first status request goes out one second
            // after verification, not at once.
            delay(1000)
            result = try {
                repository.checkRegisterStatus(
                    platform,
                    subscriberId,
                    getSubscriberValue(state),
                    loginSystemData.macAddress,
                    loginSystemData.serialNumber
                )
            } catch (ex: Exception) {
                // A thrown exception is turned into a result instead of leaving this function, so
                // its data decides the loop like any other response.
                DataResult.error(exception = ex)
            }
            // Only these two pending statuses keep polling. Any other value, including null, ends
            // the loop.
            if (result.data == RegisterStatus.InProcess) continue
            if (result.data == RegisterStatus.WaitingForEmailConfirmation) continue
            status = result.data
            break
        } while (true)
        // Only FAILED reaches the error state. Every other final status, including null, takes the
        // success path below.
        if (status == RegisterStatus.FAILED) {
            applyState(
                LoginDomainState.InAppRegistrationState(
                    formInAppVerifyState(state),
                    LoginStateErrorBlock(
                        null,
                        null,
                        false,
                        null,
                        InternalErrorResult.REGISTRATION_REQUEST_HAS_FAILED,
                        null,
                        accountNumber,
                        serialNumber
                    ),
                    getSubscriberValue(state),
                    null,
                    null
                )
            )
            return
        }
        applyState(
            LoginDomainState.InAppRegistrationState(
                formInAppVerifyState(LoginDomainState.SUCCESS(false)),
                null,
                getSubscriberValue(state),
                InfoMessage(
                    type = InfoMessageType.SUBSCRIBER_VERIFIED,
                    params = getSubscriberValue(state)
                ),
                null
            )
        )
        // The verified state is applied first, then the default login runs, and only after that
        // does the begin state replace it.
        loginDefault(isAutoLogin = false)
        setupBeginState()
    }

    internal suspend fun retrieveCreateAccountVerifyCode(subscriberId: String) {
        val platform = AppConfigProvider.getConfig().platform
        val result = repository.retrieveVerifyCode(platform, subscriberId)
        var state = loginModel.loginDomainState
        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                applyState(
                    LoginDomainState.InAppRegistrationState(
                        formInAppVerifyState(state),
                        null,
                        getSubscriberValue(state),
                        null,
                        null
                    )
                )
            }
            is RequestStatus.ERROR -> {
                val error = result.requestStatus as RequestStatus.ERROR
                when (error.internalError) {
                    // These errors show a block with no remaining seconds, unlike the verify-code
                    // limits, which pass remainsSeconds from the response.
                    InternalErrorResult.TOO_MANY_REQUEST,
                    InternalErrorResult.NO_MORE_REQUEST_ATTEMPTS_ARE_ALLOWED -> {
                        applyState(
                            LoginDomainState.InAppRegistrationState(
                                formInAppVerifyState(state),
                                LoginStateErrorBlock(
                                    error.receivedServerErrorCode,
                                    error.message,
                                    false,
                                    null,
                                    error.internalError,
                                    System.currentTimeMillis(),
                                    accountNumber,
                                    serialNumber,
                                ),
                                getSubscriberValue(state),
                                null,
                                null
                            )
                        )
                    }
                    else -> handleErrorStatus(error, result, null)
                }
            }
        }
    }
}
