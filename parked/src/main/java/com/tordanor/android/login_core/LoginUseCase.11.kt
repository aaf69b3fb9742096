package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.isDarkTheme
import com.tordanor.android.base_core.domain.login.FeaturesDataDto
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.login_core.entity.LoginNetResult
import dagger.Reusable

@Reusable
class LoginUseCase : BaseUseCase {

    lateinit var repository: LoginRepository
    private lateinit var loginSystemProvider: LoginSystemProvider
    private lateinit var coreSystemProvider: SystemProvider
    lateinit var loginModel: LoginModel

    suspend fun cancelQRScanningAwaiting() {
        // A null or empty identifier means nothing is awaited, so no cancel request is sent.
        if (!loginModel.lastQrIdentifier.isNullOrEmpty()) {
            repository.cancelQRScanningAwaiting(
                platform = AppConfigProvider.config.platform,
                qrKey = loginModel.lastQrIdentifier!!
            )
            // Clearing the identifier makes a repeated call a no-op.
            loginModel.lastQrIdentifier = null
        }
    }

    suspend fun startQRScanningAwaiting() {
        repository.setLastSessionRefreshingTime(0L)
        loginModel.themeSelected = true
        val result: DataResult<*> = try {
            doLogin(null, null, null, null, null, null, false, true)
        } catch (ex: Exception) {
            DataResult.error(ex.message, null, ex)
        }

        @Suppress("NAME_SHADOWING")
        val result = try {
            // Features are fetched only after a successful login; a failed login skips the request
            // and keeps its own error.
            val feature = if (result.requestStatus == RequestStatus.SUCCESS) setupIsFeaturesData() else null

            // A geo-blocked IP reported by the features request overrides the login result
            if (feature != null &&
                checkIsWG0062(feature.requestStatus)
            ) {
                // The geo-block error replaces a successful login result but keeps the login data
                // and the server error code from the features request.
                DataResult.error(
                    data = result.data as LoginNetResult?,
                    serverErrorCode = (feature.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                    result = InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK
                )
            } else {
                result
            }
        } catch (ex: Exception) {
            // Exceptions from the features step become error results, so the state handling below
            // always runs.
            DataResult.error(ex.message, null, ex)
        }

        when (result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                SPlog.d(TAG, "login success")
                getPushToken()

                val npawEnable = coreSystemProvider.isNPAWEnable()
                loginModel.loginDomainState = LoginDomainState.SUCCESS(npawEnable)

                loginModel.changeStateToRequest()

                val dataFromServer = result.data as LoginNetResult?

                if (dataFromServer?.isToa == true && !loginModel.isReLogin) {
                    processToa()
                } else {
                    getFingerPrintConfig()
                    processProfiles()
                }
            }

            is RequestStatus.ERROR -> {
                // This error means another request handled the QR code, so the method returns
                // without changing the login state.
                if ((result.requestStatus as RequestStatus.ERROR).internalError == InternalErrorResult.QR_CODE_WASNT_SCANNED_BY_THIS_REQUEST) return
                when ((result.requestStatus as RequestStatus.ERROR).internalError) {
                    InternalErrorResult.BAD_CREDENTIALS_FOR_AWAITING_OR_SCANNING,
                    InternalErrorResult.NOT_ENOUGH_ACTIVE_SLOTS_FOR_DEVICE,
                    InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ANOTHER_SUBSCRIBER,
                    InternalErrorResult.DEVICE_IS_ALREADY_ASSIGNED_TO_ACTIVE_SUBSCRIBER,
                    InternalErrorResult.DEVICE_ASSIGNING_NOT_ALLOWED_BY_PACKAGE,
                    InternalErrorResult.QR_CODE_NOT_FOUND_OR_EXPIRED,
                    InternalErrorResult.QR_CODE_HAS_BEEN_EXPIRED,
                    InternalErrorResult.DEVICE_LINKING_NOT_ALLOWED -> {
                        val errorStateBlock = LoginStateErrorBlock(
                            errorCode = (result.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                            message = (result.requestStatus as RequestStatus.ERROR).message,
                            internalError = (result.requestStatus as RequestStatus.ERROR).internalError
                        )
                        // The third flag is also true for NoraGo builds and guest mode, not only
                        // on a first launch.
                        applyState(
                            LoginDomainState.CredentialsTypeSelection(
                                null,
                                errorStateBlock,
                                isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                                isInAppOrSingUpRegistrationOn(),
                                SocialLoginDto(
                                    facebookAppId = repository.facebookAppId,
                                    facebookClientToken = repository.facebookClientToken,
                                    isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                    isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                                ),
                                null
                            )
                        )
                    }
                    // On a socket timeout a new QR code is fetched, but only while the user is
                    // still on the credentials selection screen.
                    InternalErrorResult.SOCKET_TIME_OUT -> {
                        if (loginModel.loginDomainState is LoginDomainState.CredentialsTypeSelection) {
                            retrieveQrCode()
                        }
                    }
                    else -> {
                        // An error whose message is exactly "Canceled" leaves the state untouched,
                        // so a cancelled wait shows no error block.
                        if ((result.requestStatus as RequestStatus.ERROR).message != "Canceled") {
                            if (loginModel.loginDomainState is LoginDomainState.CredentialsTypeSelection) {
                                val errorStateBlock = LoginStateErrorBlock(
                                    errorCode = (result.requestStatus as RequestStatus.ERROR).receivedServerErrorCode,
                                    message = (result.requestStatus as RequestStatus.ERROR).message,
                                    internalError = InternalErrorResult.UNKNOWN
                                )
                                applyState(
                                    LoginDomainState.CredentialsTypeSelection(
                                        null,
                                        errorStateBlock,
                                        isFirstAppLaunch() || loginSystemProvider.isNoraGo || AppConfigProvider.config.isGuestMode,
                                        isInAppOrSingUpRegistrationOn(),
                                        SocialLoginDto(
                                            facebookAppId = repository.facebookAppId,
                                            facebookClientToken = repository.facebookClientToken,
                                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                            isNeedLogOutFacebook = loginModel.isNeedLogOutFacebook
                                        ),
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }

            else -> {}
        }
    }

    val loginState: LoginDomainState
        get() = loginModel.loginDomainState

    val externalIP: String
        get() = coreSystemProvider.getExternalIP()

    fun isNoraGo(): Boolean = loginSystemProvider.isNoraGo
    fun isShowQRCodeScanToRegister(): Boolean = loginSystemProvider.isShowQRCodeScanToRegister
    fun isQrLoginFeatureEnabledInFirebase(): Boolean = loginSystemProvider.isQrLoginFeatureEnabledInFirebase

    fun getAppLogoID(theme: AppTheme): Int {
        // The dark theme uses the dark logo and every other theme uses the default logo.
        return if (isDarkTheme(theme)) loginSystemProvider.appLogoIDForDarkTheme
        else loginSystemProvider.appLogoID
    }

    fun getApplicationLogoID() = loginSystemProvider.appLogoID
    fun getApplicationLogoIDForDarkTheme() = loginSystemProvider.appLogoIDForDarkTheme

    fun getSerialNumber(): String {
        val serialNumber = repository.loginStoredSystemData.serialNumber
        // An empty stored serial falls back to the provider's serial number, which may also be
        // empty.
        return if (serialNumber.isEmpty()) loginSystemProvider.loginSystemData.serialNumber else serialNumber
    }

    fun getAccountNumber(): String = repository.loginStoredData.accountNumber
    fun getPID(): String = repository.getPid()

    private suspend fun setupIsFeaturesData(): DataResult<*> {
        val platform = AppConfigProvider.config.platform
        val result: DataResult<*> = try {
            repository.getFeaturesInformation(platform = platform)
        } catch (ex: Exception) {
            DataResult.error(ex.message, throwable = ex)
        }

        if (result.requestStatus == RequestStatus.SUCCESS) {
            repository.setupFeaturesDataAllowed(result.data as FeaturesDataDto?)
        } else {
            // A failed or thrown features request stores null, so features data from an earlier
            // call is not kept.
            repository.setupFeaturesDataAllowed(null)
        }

        // When the features request failed its data is null, so this takes the non-Facebook
        // branch.
        val dataForSocialSystem =
            if ((result.data as FeaturesDataDto?)?.isFacebookLoginEnable == true) {
                val getSocial = repository.getSocialData()
                // A failed social data request yields null, and that null is stored as the social
                // data.
                getSocial.data as SocialLoginDto?
            } else {
                // With Facebook login off, the app ID is cleared but the stored client token is
                // kept.
                SocialLoginDto(
                    facebookAppId = null,
                    facebookClientToken = repository.facebookClientToken
                )
            }

        repository.setSocialData(dataForSocialSystem)

        return result
    }

    /**
     * A REQUEST state with a null previousState is not REDIRECTING, so the REQUEST state itself is
     * returned.
     */
    fun getPreviousLoginDomainState(): LoginDomainState? =
        (loginModel.loginDomainState as? LoginDomainState.REQUEST)?.previousState
            ?: if (loginModel.loginDomainState is LoginDomainState.REDIRECTING) (loginModel.loginDomainState as LoginDomainState.REDIRECTING).previousState
            else {
                loginModel.loginDomainState
            }

    companion object {
        private const val TAG = "LOGIN_CORE_usecase"
    }
}
