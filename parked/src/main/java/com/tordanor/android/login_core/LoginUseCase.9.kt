package com.tordanor.android.login_core

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.tordanor.android.base_core.FeatureChecker
import com.tordanor.android.base_core.MagicDevicesUtils
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.login.entity.LoginByPhoneData
import com.tordanor.android.base_core.qa.QAUtils
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_core.utils.youbora.YouboraConfigManager
import com.tordanor.android.login_core.entity.LoginNetResult
import com.tordanor.android.login_core.utils.AuthUtils
import dagger.Reusable
import javax.inject.Inject

@Reusable
class LoginUseCase @Inject constructor(
    private val repository: LoginRepository,
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    private val loginModel: LoginModel,
) : BaseUseCase {

    // Login flow: stores the system data, picks the device type, runs the phone, QR or plain
    // login, then loads chat keys and feature flags and saves the results.
    private suspend fun doLogin(
        validPid: String?,
        validUserName: String?,
        validPassword: String?,
        validLinkCode: String?,
        validSecurityCode: String?,
        accessToken: String?,
        isGuestMode: Boolean,
        isLoginByQr: Boolean,
        isLoginByPhone: Boolean,
        loginByPhoneData: LoginByPhoneData?,
    ): DataResult<LoginNetResult> {
        val localStoredData = repository.loginStoredData
        var dtoVolatileSystemData = repository.loginStoredSystemData
        var macAddress = dtoVolatileSystemData.macAddress
        var serialNumber = dtoVolatileSystemData.serialNumber

        // Reset first, so isFirstLogin is true only when one of the checks below sets it.
        loginModel.isFirstLogin = false
        // With no stored login data on this device type, cached data is cleared and mac and serial
        // are blanked. The next check then regenerates and saves fresh system data.
        if (localStoredData.isEmpty() && MagicDevicesUtils.isTordanorDM21M_003A()) {
            repository.clearLoginStoredData()
            macAddress = ""
            serialNumber = ""
        }

        // If either value is empty, new system data is taken from loginSystemProvider and
        // persisted. Mac, serial and the data read below by versionSerialNumberType then all come
        // from it.
        if (macAddress.isEmpty() || serialNumber.isEmpty()) {
            loginModel.isFirstLogin = true
            dtoVolatileSystemData = loginSystemProvider.loginSystemData
            macAddress = dtoVolatileSystemData.macAddress
            serialNumber = dtoVolatileSystemData.serialNumber
            repository.saveLoginSystemData(dtoVolatileSystemData)
        }

        // Missing login data counts as a first login even when mac and serial were already stored.
        if (localStoredData.isEmpty()) {
            loginModel.isFirstLogin = true
        }

        val deviceModel: String
        var keyHash: String? = null

        // TV boxes send a null keyHash. Other devices derive it from the uppercased serial and mac
        // plus the current time in milliseconds.
        if (coreSystemProvider.isDeviceTVBox) {
            deviceModel = loginModel.deviceTypeStb
        } else {
            deviceModel = loginModel.deviceTypeMobile
            keyHash = AuthUtils.getAuthCode(serialNumber.uppercase(), macAddress.uppercase(), System.currentTimeMillis())
        }

        QAUtils.addUserData("${localStoredData}pid $validPid\ndeviceModel $deviceModel")

        val http = if (isLoginByQr.not()) {
            when {
                // The phone path sends serial and mac from the app config, not the stored values.
                // If loginByPhoneData is null, the plain login runs instead.
                isLoginByPhone && loginByPhoneData != null -> repository.loginViaPhoneNumber(
                    platform = AppConfigProvider.getConfig().platform,
                    id = loginByPhoneData.id,
                    smsCode = loginByPhoneData.smsCode,
                    serial = AppConfigProvider.getConfig().serial,
                    mac = AppConfigProvider.getConfig().macAddress
                )
                else -> repository.login(
                    macAddress,
                    serialNumber,
                    validPid,
                    validUserName,
                    validPassword,
                    validLinkCode,
                    loginSystemProvider.deviceModel,
                    validSecurityCode,
                    deviceModel,
                    keyHash,
                    accessToken,
                    isGuestMode
                )
            }
        } else {
            // A QR login requires lastQrIdentifier to be set beforehand; the !! throws if it is
            // null.
            repository.startQRScanningAwaiting(AppConfigProvider.getConfig().platform, loginModel.lastQrIdentifier!!)
        }

        val key = dtoVolatileSystemData.versionSerialNumberType
        if (key == loginSystemProvider.getCurrentVersionOfSerialNumberGeneration()) {
            SPlog.w(loginModel.logKeySerialWarning, "User has old serial number algorithm")
        }

        // A failed request is returned unchanged, so no stored data, feature flag or tracking
        // option is touched.
        if (http.requestStatus != RequestStatus.SUCCESS) {
            return http
        } else {
            // A failed chat-key request does not stop the login; both chat keys are then saved as
            // null.
            val chatKeysResult = repository.getChatKeys()
            // A successful result without loginData throws instead of returning.
            val loginData = http.data?.loginData ?: throw Exception("NO LOGIN DATA!!!")
            localStoredData.apply {
                this.accountNumber = loginData.accountNumber
                this.apiVersion = loginData.apiVersion
                this.deviceExternalIP = loginData.deviceExternalIP
                this.deviceFirmware = loginData.deviceFirmware
                this.deviceISP = loginData.deviceISP
                this.deviceIdentifier = loginData.deviceIdentifier
                this.deviceModel = loginData.deviceModel
                this.expirationTime = loginData.expirationTime
                this.devices = loginData.devices
                this.location = loginData.location
                this.packageName = loginData.packageName
                this.profileId = loginData.profileId
                this.providerId = loginData.providerId
                this.packageId = loginData.packageId
                this.subscriberName = loginData.subscriberName
                this.timezone = loginData.timezone
                this.version = loginData.version
                this.subscriberPin = loginData.subscriberPin
                this.screenSaverTime = loginData.screenSaverTime
                this.logoUrl = loginData.logoUrl
                this.subscriberId = loginData.subscriberId
                this.lastName = loginData.lastName
                this.startChannelId = loginData.startChannelId
                this.chatPublishKey = chatKeysResult.data?.publishKey
                this.chatSubscribeKey = chatKeysResult.data?.subscriberKey
            }

            localStoredData.isGuestMode = isGuestMode
            repository.saveLoginData(localStoredData)

            YouboraLog.Companion.setDebugLevel(YouboraLog.Level.VERBOSE)
            // The shared options are updated with this login's profile, network and device values
            // and then assigned back.
            val youboraConfig: Options = YouboraConfigManager.youboraOption
            youboraConfig.isParseCdnNode = true
            youboraConfig.setParseCdnSwitchHeader(false)
            youboraConfig.isParseManifest = true
            youboraConfig.userAnonymousId = loginData.profileId
            youboraConfig.networkIP = loginData.deviceExternalIP
            youboraConfig.username = loginData.subscriberName
            youboraConfig.networkIsp = loginData.deviceISP
            youboraConfig.contentPackage = loginData.packageName
            youboraConfig.deviceModel = loginData.deviceModel
            youboraConfig.deviceId = loginData.deviceIdentifier
            youboraConfig.appReleaseVersion = coreSystemProvider.getAppVersionName()
            youboraConfig.contentCustomDimension1 = loginData.providerId
            YouboraConfigManager.youboraOption = youboraConfig

            SPlog.d("Profile log", "${loginData.profileId}")

            // When the server omits the library flag, it is set from the application ID whitelist.
            // This happens before saving, so the stored availability includes it.
            if (http.data?.isLibraryEnabled == null) {
                http.data?.apply {
                    this.isLibraryEnabled = MagicDevicesUtils.isLibraryWhiteList(coreSystemProvider.getApplicationID())
                }
            }
            repository.saveAvailabilityFeature(http.data!!)
            // Any flag still null is treated as disabled.
            FeatureChecker.setupFeatureEnabling(
                http.data?.isEpgEnabled ?: false,
                http.data?.isTvEnabled ?: false,
                http.data?.isMoviesEnabled ?: false,
                http.data?.isCatchUpEnabled ?: false,
                http.data?.isLibraryEnabled ?: false,
                http.data?.isTvshowEnabled ?: false
            )

            loginSystemProvider.setTimeZone(localStoredData.timezone)
            // Logged again so the QA data carries the fields filled in from the server.
            QAUtils.addUserData("${localStoredData}pid $validPid\ndeviceModel $deviceModel")

            return http
        }
    }

}
