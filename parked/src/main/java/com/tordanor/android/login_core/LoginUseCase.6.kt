package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.login_core.entity.LoginNetResult
import dagger.Reusable
import javax.inject.Inject

@Reusable
class LoginUseCase @Inject constructor(
    private val coreSystemProvider: SystemProvider,
    private val fingerPrintManager: FingerPrintManager,
    val loginModel: LoginModel,
) : BaseUseCase {

    @Inject
    lateinit var repository: LoginRepository

    suspend fun loginDefault(
        pid: String? = null,
        userName: String? = null,
        password: String? = null,
        linkCode: String? = null,
        securityCode: String? = null,
        accessToken: String? = null,
        isGuestMode: Boolean,
    ) {

        val handledPid: String? = handleActualPid(pid)
        // Resets the stored refresh time before the new session starts.
        repository.setLastSessionRefreshingTime(0)
        loginModel.themeSelected = true
        // The request state is shown before the network call.
        applyState(loginModel.changeStateToRequest())

        var dataResult: DataResult<LoginNetResult>

        try {
            dataResult = doLogin(handledPid, userName, password, linkCode, securityCode, accessToken, isGuestMode)
            if (dataResult.requestStatus == RequestStatus.SUCCESS) {
                val isFeatures = setupIsFeaturesData()
                // A geo-blocked features request turns the successful login into an error
                if (checkIsWG0062(isFeatures.requestStatus)) {
                    // The login data is kept, but the server error code comes from the features
                    // request.
                    dataResult = DataResult.error(
                        data = dataResult.data,
                        internalErrorResult = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK,
                        receivedServerErrorCode = (isFeatures.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception becomes an error result, so the branch below still runs processError
            // instead of letting the failure escape.
            dataResult = DataResult.error(e.message, null, throwable = e)
        }

        // Statuses other than SUCCESS and ERROR end the call with no state change.
        when (dataResult.requestStatus) {
            is RequestStatus.SUCCESS -> {
                SPlog.d("LOGIN_CORE_usecase", "login success")
                getPushToken()
                loginModel.setLoginDomainState(LoginDomainState.SUCCESS(coreSystemProvider.isNPAWEnable()))
                loginModel.changeStateToRequest()

                // Terms of acceptance are processed only on a first login, not on a re-login; on
                // that path the fingerprint config and profiles are not loaded here.
                if (dataResult.data?.isToa == true && !loginModel.isReLogin) {
                    processToa()
                } else {
                    getFingerPrintConfig()
                    processProfiles()
                }
            }

            is RequestStatus.ERROR -> {
                processError(
                    loginResult = dataResult,
                    requestStatus = (dataResult.requestStatus as RequestStatus.ERROR),
                    validPid = handledPid,
                    userName = userName,
                    password = password,
                    linkCode = linkCode,
                    securityCode = securityCode,
                    accessToken = accessToken,
                )
            }

            else -> {}
        }
    }

    /**
     * A failed config request is ignored, and no connection is opened.
     */
    private suspend fun getFingerPrintConfig() {
        val finger = repository.getFingerPrintConfig()
        if (finger.requestStatus == RequestStatus.SUCCESS) {
            fingerPrintManager.connectNats(finger.data)
        }
    }

}
