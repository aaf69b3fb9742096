package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InfoMessage
import com.tordanor.android.base_core.domain.InfoMessageType
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.InAppState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.QRCodeDataDTO
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.MasterBrain

import dagger.Reusable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Reusable
class LoginUseCase @Inject constructor(
    var repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    internal val masterBrain: MasterBrain,
    internal val loginModel: LoginModel
) : BaseUseCase {

    /**
     * True only for an ERROR status whose internal error is
     * IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK. Null and every other status give false.
     */
    private fun checkIsWG0062(requestStatus: RequestStatus?): Boolean {
        return if (requestStatus is RequestStatus.ERROR) requestStatus.internalError === InternalErrorResult.IP_ADDRESS_IS_NOT_ALLOWED_BY_GEO_BLOCK else false
    }

    suspend fun createSubscriber(subscriber: Subscriber) {
        // The request state is applied before the network call. Any status other than SUCCESS or
        // ERROR leaves it in place.
        var newState = loginModel.changeStateToRequest()
        applyState(newState)
        val result: DataResult<*> = repository.registerSubscriber(AppConfigProvider.config.platform, subscriber)
        val finalResultStatus = result.requestStatus
        if (finalResultStatus is RequestStatus.SUCCESS) {
            // If the response has no RegisterData, the subscriber's id becomes null.
            subscriber.id = (result.data as RegisterData?)?.id
            newState = LoginDomainState.InAppRegistrationState(InAppState.Verify(null, result.data as RegisterData?), null, subscriber, InfoMessage(InfoMessageType.SUBSCRIBER_CREATED, subscriber), null)
            applyState(newState)
        } else if (finalResultStatus is RequestStatus.ERROR) {
            when (finalResultStatus.internalError) {
                // These errors return the user to the start of in-app registration with the same
                // subscriber and an error block. All other errors go to handleErrorStatus.
                InternalErrorResult.SUBSCRIBER_USERNAME_NOT_CORRESPOND_TO_PATTERN, InternalErrorResult.SUBSCRIBER_USERNAME_IS_REQUIRED, InternalErrorResult.SUBSCRIBER_USERNAME_IS_TOO_LONG_MAXIMUM_80, InternalErrorResult.SUBSCRIBER_USERNAME_NOT_UNIQUE, InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_EMAIL_IS_NOT_UNIQUE, InternalErrorResult.SUBSCRIBER_FIRST_NAME_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_LAST_NAME_IS_NOT_VALID, InternalErrorResult.SUBSCRIPTION_IS_NOT_ACTIVE, InternalErrorResult.UNSUPPORTED_PLATFORM, InternalErrorResult.UNKNOWN_PROVIDER_HOSTNAME, InternalErrorResult.SUBSCRIBER_PHONE_NUMBER_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_ADDRESS_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_CITY_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_ZIP_CODE_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_COUNTRY_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_TIME_ZONE_IS_NOT_VALID, InternalErrorResult.SUBSCRIBER_STATE_IS_NOT_VALID -> {
                    val errorBlock = LoginStateErrorBlock(
                            finalResultStatus.receivedServerErrorCode, null, true, finalResultStatus.spamBlockTime, finalResultStatus.internalError, System.currentTimeMillis(), accountNumber, coreSystemProvider.getSerial()
                    )
                    setupBeginInAppState(subscriber, errorBlock, null)
                }
                else -> {
                    handleErrorStatus(finalResultStatus, result, null)
                }
            }
        }
    }

    private suspend fun applyState(loginDomainState: LoginDomainState, isNeedNavigate: Boolean = false, navigationItems: NavigationItems? = null) {
        // Leaving the QR login state stops waiting for the QR scan
        if (loginModel.loginDomainState is LoginDomainState.LoginByQR && loginDomainState !is LoginDomainState.LoginByQR) {
            cancelQRScanningAwaiting()
            loginModel.setLastQrIdentifier(null)
        }
        loginModel.setLoginDomainState(loginDomainState)

        // Navigation and applyStateOnMain are exclusive, so a navigating call never pushes the
        // state through applyStateOnMain.
        if (isNeedNavigate) {
            masterBrain.onAction(BrainAction.NavigateAction(
                    null,
                    navigationItems,
                    NavigationItems.LOGIN,
                    null,
                    false
            ))
        } else {
            // applyStateOnMain always runs on the Main dispatcher, whatever context the caller
            // suspends from.
            withContext(Dispatchers.Main) {
                applyStateOnMain(loginDomainState)
            }
        }
    }

    suspend fun retrieveQrCode() {
        // Any earlier scan wait is dropped before a new code is requested, so a stale QR
        // identifier cannot finish login.
        cancelQRScanningAwaiting()
        // The REQUEST state keeps the previous state, and leaving LoginByQR here also clears the
        // last QR identifier through applyState.
        val newState = LoginDomainState.REQUEST(getPreviousLoginDomainState())
        applyState(newState)
        val loginStoredData = repository.loginStoredData
        val loginStoredSystemData: LoginGetFromSystemDTO = repository.loginStoredSystemData
        // A missing firmware value is sent as an empty string rather than null.
        val result: DataResult<*> = repository.generateQRCode(AppConfigProvider.config.platform, loginSystemProvider.getDeviceModel(), loginStoredData.deviceFirmware ?: "", loginStoredSystemData.serialNumber, AppConfigProvider.config.macAddress, 0, 0)
        val finalResultStatus = result.requestStatus
        // A status that is neither SUCCESS nor ERROR leaves the REQUEST state in place.
        if (finalResultStatus is RequestStatus.SUCCESS) {
            val qrCodeDataDTO: QRCodeDataDTO? = result.data as QRCodeDataDTO?
            loginModel.setLastQrIdentifier(qrCodeDataDTO?.qrIdentifier)
            val newState = LoginDomainState.CredentialsTypeSelection(
                    qrCodeDataDTO,
                    null,
                    isFirstAppLaunch() || loginSystemProvider.isNoraGo() || AppConfigProvider.config.isGuestMode,
                    isInAppOrSingUpRegistrationOn(),
                    SocialLoginDto(
                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                            facebookAppId = repository.facebookAppId,
                            facebookClientToken = repository.facebookClientToken,
                            needToLogoutFacebook = loginModel.isNeedLogOutFacebook()
                    ),
                    null
            )

            applyState(newState)
            return
        } else if (finalResultStatus is RequestStatus.ERROR) {
            // Errors with these ordinals are shown without turning QR login off
            when (finalResultStatus.internalError.ordinal) {
                // Matching on ordinals ties these cases to the declaration order of
                // InternalErrorResult, so adding or reordering its entries changes which errors
                // land here.
                88, 92, 93, 94 -> {
                    val errorResultStatus = LoginStateErrorBlock(
                            finalResultStatus.receivedServerErrorCode,
                            finalResultStatus.getMessage(),
                            false,
                            null,
                            finalResultStatus.internalError,
                            accountId = null,
                            deviceMacAddress = null
                    )
                    val newState = LoginDomainState.CredentialsTypeSelection(
                            null,
                            errorResultStatus,
                            isFirstAppLaunch() || loginSystemProvider.isNoraGo() || AppConfigProvider.config.isGuestMode,
                            isInAppOrSingUpRegistrationOn(),
                            SocialLoginDto(
                                    isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                                    facebookAppId = repository.facebookAppId,
                                    facebookClientToken = repository.facebookClientToken,
                                    needToLogoutFacebook = loginModel.isNeedLogOutFacebook()
                            ),
                            null
                    )
                    applyState(newState)
                    return
                }
            }

            // Any other error switches QR login off in the repository, and the selection screen is
            // then shown with neither a QR code nor an error block.
            repository.saveIsLoginByQREnabled(false)

            val newState = LoginDomainState.CredentialsTypeSelection(
                    null,
                    null,
                    isFirstAppLaunch() || loginSystemProvider.isNoraGo() || AppConfigProvider.config.isGuestMode,
                    isInAppOrSingUpRegistrationOn(),
                    SocialLoginDto(
                            isFacebookLoginAllowed = repository.getIsFacebookLoginAllowed(),
                            facebookAppId = repository.facebookAppId,
                            facebookClientToken = repository.facebookClientToken,
                            needToLogoutFacebook = loginModel.isNeedLogOutFacebook()
                    ),
                    null
            )
            applyState(newState)
            return
        }
    }
}
