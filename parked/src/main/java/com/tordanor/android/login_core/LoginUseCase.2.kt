package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.entity.LoginByPhoneData
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.login_core.entity.LoginNetResult
import dagger.Reusable
import kotlinx.coroutines.delay

@Reusable
class LoginUseCase constructor(private val coreSystemProvider: SystemProvider, private val loginModel: LoginModel) : BaseUseCase {

    // Repeats the phone login while the server answers with HTTP 202, then applies the final state.
    suspend fun loginViaPhoneNumber(phoneNumber: String?, smsCode: String?, id: String?, state: LoginDomainState) {
        applyState(loginModel.changeStateToRequest())

        // Base unit in milliseconds. Each wait is repetition × repetitionDelay.
        val repetitionDelay: Long = 1 * 1000
        var repetition: Long = 1
        var repetitionStep: Long = 2
        val repetitionStepDelta: Double = 0.936

        // Without both the SMS code and the session id no request is sent and the loop never
        // starts.
        if (smsCode == null || id == null) return

        while (true) {
            // The wait comes before every attempt, including the first, so the first request goes
            // out after repetition × 1000 ms = 1 s.
            delay(repetition * repetitionDelay)

            val result: DataResult<*> = try {
                val loginResult = doLogin(
                    pinCode = null,
                    isRefresh = false,
                    isLoginByPhone = true,
                    loginDomainData = LoginByPhoneData(smsCode, id)
                )

                // Features are fetched only after a successful login. A failed login is passed on
                // as it is.
                val featuresResult = if (loginResult.requestStatus == RequestStatus.SUCCESS) {
                    setupIsFeaturesData()
                } else {
                    null
                }

                // A features response matched by checkIsWG0062 turns a successful login into a
                // geo-block error. It keeps the login data and the server error code.
                if (featuresResult != null && checkIsWG0062(featuresResult.requestStatus)) {
                    DataResult.error(
                        data = loginResult.data as LoginNetResult?,
                        receivedServerErrorCode = (featuresResult.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                        internalError = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK
                    )
                } else {
                    loginResult
                }
            } catch (e: Exception) {
                // A thrown exception becomes an error result. Unless it carries HTTP 202, it ends
                // the loop like any other error.
                DataResult.error(e.message, null, exception = e)
            }

            val requestStatus = result.requestStatus
            when (requestStatus) {
                is RequestStatus.ERROR -> {
                    // The HTTP code is compared as a string. Only 202 means the login is still
                    // pending and should be retried.
                    if (requestStatus.receivedHTTPErrorCode == "202") {
                        repetitionStep = (repetitionStep * repetitionStepDelta).toLong()
                        repetition *= repetitionStep
                    } else {
                        val internalError = requestStatus.internalError
                        when (internalError) {
                            InternalErrorResult.SERIAL_NUMBER_AND_MAC_ADDRESS_ARE_REQUIRED,
                            InternalErrorResult.SIGN_IN_BY_PHONE_DISABLED,
                            InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED,
                            InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED,
                            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_IP_ALLOWED,
                            InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED,
                            InternalErrorResult.INVALID_VERIFICATION_CODE -> {
                                // These errors keep the user on SMS verification. Only the two
                                // attempt-limit errors pass 5 × 60 × 1000 = 300000 ms (five
                                // minutes); the others pass null.
                                applyState(
                                    LoginDomainState.VerifySmsCode(
                                        phoneNumber,
                                        id,
                                        (if (requestStatus.internalError == InternalErrorResult.NO_MORE_ATTEMPTS_FOR_ONE_PHONE_ALLOWED ||
                                            requestStatus.internalError == InternalErrorResult.NO_MORE_SMS_VERIFICATION_ATTEMPTS_ALLOWED) 5 * 60 * 1000L else null),
                                        LoginStateErrorBlock(
                                            requestStatus.receivedServerErrorCode,
                                            requestStatus.message,
                                            false,
                                            null,
                                            requestStatus.internalError,
                                            errorDescription = null,
                                            serialNumber = coreSystemProvider.getSerial()
                                        ),
                                        null,
                                        state
                                    ))
                            }
                            else -> {
                                processError(result, requestStatus)
                            }
                        }
                        // Any error other than 202 ends the polling.
                        return
                    }
                }

                is RequestStatus.SUCCESS -> {
                    AppConfigProvider.getConfig()
                    SPlog.d("LOGIN_CORE_usecase", "login success")

                    getPushToken()
                    loginModel.setLoginDomainState(LoginDomainState.SUCCESS(coreSystemProvider.isNPAWEnable()))
                    loginModel.changeStateToRequest()
                    val data = result.data as LoginNetResult?
                    if (data?.isToa == true && !loginModel.isReLogin) {
                        processToa()
                        return
                    }

                    getFingerPrintConfig()
                    processProfiles()
                    return
                }

                else -> {
                    // any other status: try again
                }
            }
        }
    }
}
