package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.Subscriber
import com.tordanor.android.base_core.domain.finger_print.FingerPrintConfig
import com.tordanor.android.base_core.domain.login.FeaturesDataDto
import com.tordanor.android.base_core.domain.login.InitPhoneDataDTO
import com.tordanor.android.base_core.domain.login.QRCodeDataDTO
import com.tordanor.android.base_core.domain.login.SocialLoginDto
import com.tordanor.android.base_core.domain.login.entity.LoginAnnouncement
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.base_core.domain.login.entity.LoginSendToRepositoryDTO
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import com.tordanor.android.base_core.domain.login.entity.RegisterStatus
import com.tordanor.android.login_core.entity.ChatKeys
import com.tordanor.android.login_core.entity.EmailConfirmationDto
import com.tordanor.android.login_core.entity.LoginNetResult

/**
 * The server calls login makes and the login data it keeps on the device. platform is the app
 * config's platform.
 */
interface LoginRepository {
    val facebookAppId: String?
    val facebookClientToken: String?
    val loginStoredData: LoginSendToRepositoryDTO
    val loginStoredSystemData: LoginGetFromSystemDTO

    /**
     * The provider id the user chose; null when none is stored.
     */
    val pid: String?

    fun getIsRegisterAllowed(): Boolean
    fun getIsFacebookLoginAllowed(): Boolean
    fun isFirstAppLaunch(): Boolean
    fun savePid(pid: String)

    suspend fun getIsResetPasswordAllowed(): Boolean
    suspend fun getCountryIso(): String?
    suspend fun getIsGuestModeEnabled(): Boolean
    suspend fun setGuestModeEnable(isGuestEnable: Boolean)
    suspend fun setLastSessionRefreshingTime(lastRefreshingTime: Long)
    suspend fun clearStoredPid()
    suspend fun clearLoginStoredData()
    suspend fun saveLoginData(data: LoginSendToRepositoryDTO)
    suspend fun saveLoginSystemData(data: LoginGetFromSystemDTO)
    suspend fun saveAvailabilityFeature(data: LoginNetResult)
    suspend fun saveIsLoginByQREnabled(enabled: Boolean)
    suspend fun setupFeaturesDataAllowed(data: FeaturesDataDto?)
    suspend fun setSocialData(data: SocialLoginDto?)
    suspend fun getDefaultProfileId(): String
    suspend fun setDefaultProfileId(id: String)
    suspend fun setDefaultProfileName(name: String)

    /**
     * Sends the next requests to url; resetRedirect goes back to the default server.
     */
    suspend fun redirect(url: String)
    suspend fun resetRedirect()

    /**
     * deviceModel is the device's model, deviceType whether it is a TV box or a mobile; keyHash signs a
     * mobile login (AuthUtils.getAuthCode) and is null on a TV box.
     */
    suspend fun login(
        mac: String,
        serial: String,
        pid: String?,
        userName: String?,
        password: String?,
        linkCode: String?,
        deviceModel: String,
        securityCode: String?,
        deviceType: String,
        keyHash: String?,
        accessToken: String?,
        isGuestMode: Boolean,
    ): DataResult<LoginNetResult>

    suspend fun initLoginViaPhoneNumber(platform: String, phoneNumber: String): DataResult<InitPhoneDataDTO>
    suspend fun requestNewCodeForPhoneNumberLogin(platform: String, id: String): DataResult<InitPhoneDataDTO>

    /**
     * Answers HTTP 202 while the login is still pending.
     */
    suspend fun loginViaPhoneNumber(platform: String, id: String, smsCode: String, serial: String, mac: String): DataResult<LoginNetResult>

    /**
     * width and height of the code's image; 0 leaves them to the server.
     */
    suspend fun generateQRCode(
        platform: String,
        deviceModel: String,
        firmware: String,
        serial: String,
        mac: String,
        width: Int,
        height: Int,
    ): DataResult<QRCodeDataDTO>

    /**
     * Waits until the code qrKey is scanned and logs in with it.
     */
    suspend fun startQRScanningAwaiting(platform: String, qrKey: String): DataResult<LoginNetResult>
    suspend fun cancelQRScanningAwaiting(platform: String, qrKey: String)

    suspend fun getChatKeys(): DataResult<ChatKeys>
    suspend fun getFingerPrintConfig(): DataResult<FingerPrintConfig>
    suspend fun getFeaturesInformation(platform: String): DataResult<FeaturesDataDto>
    suspend fun getSocialData(): DataResult<SocialLoginDto>

    suspend fun getTOA(): DataResult<LoginAnnouncement>
    suspend fun acceptTOA(): DataResult<Unit>

    suspend fun loadProfiles(): DataResult<List<Profile>>
    suspend fun createProfile(name: String): DataResult<Unit>

    /**
     * The data is the id of the profile now active.
     */
    suspend fun activateProfile(id: String): DataResult<String>

    suspend fun registerSubscriber(platform: String, subscriber: Subscriber): DataResult<RegisterData>
    suspend fun sendVerifyCode(platform: String, subscriberId: String, code: String): DataResult<EmailConfirmationDto>
    suspend fun retrieveVerifyCode(platform: String, subscriberId: String): DataResult<Unit>
    suspend fun checkRegisterStatus(
        platform: String,
        subscriberId: String,
        subscriber: Subscriber?,
        mac: String,
        serial: String,
    ): DataResult<RegisterStatus>

    suspend fun initiateResetPasswordProcess(platform: String, account: String): DataResult<RegisterData>

    /**
     * The data is the seconds before another code may be asked for.
     */
    suspend fun retrievePasswordVerifyCode(platform: String, id: String, email: String): DataResult<Long>
    suspend fun confirmResetPasswordCode(platform: String, id: String, code: String?): DataResult<String>
    suspend fun resetPassword(platform: String, id: String, password: String, code: String): DataResult<Unit>
}
