/*
 * Implements the login repository. Settings are read from and written to
 * TordanorSharedPreferences, and each server call goes through ApiClient, with the decoded private
 * response class mapped to the domain type through mapData. The credential, phone and QR logins
 * all end in loggedIn, which stores the session id from a successful answer. The QR await loop and
 * cancelQRScanningAwaiting share cancelledQrKeys: a cancel turns the await's next error into a
 * cancelled result, while a success still logs in.
 */
package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.RequestStatus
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
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.data_net.in_app_registration.response.FeaturesDataResponse
import com.tordanor.android.data_net.login.entity.InitPhoneEntityResponse
import com.tordanor.android.data_net.login.login_via_phone.DoLoginViaPhoneRequestBody
import com.tordanor.android.login_core.LoginRepository
import com.tordanor.android.login_core.entity.ChatKeys
import com.tordanor.android.login_core.entity.EmailConfirmationDto
import com.tordanor.android.login_core.entity.LoginData
import com.tordanor.android.login_core.entity.LoginNetResult
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The login calls go to the server; the login data is kept in the app's SharedPreferences. A login
 * answer's session id is stored and sent from then on. On an error, the data carries what the error
 * body gave that the caller reads: the spam block time of a login, the seconds to wait for a new code.
 */
class LoginRepositoryImpl @Inject constructor(
    private val prefs: TordanorSharedPreferences,
    private val apiClient: ApiClient,
) : LoginRepository {

    /**
     * The QR codes cancelled while their await runs; that await then ends as cancelled.
     */
    private val cancelledQrKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * An empty stored value becomes null, so callers see a single absent value. pid and
     * getCountryIso follow the same rule.
     */
    override val facebookAppId: String?
        get() = prefs.getFacebookAppId().ifEmpty { null }

    override val facebookClientToken: String?
        get() = prefs.getFacebookClientToken().ifEmpty { null }

    /**
     * Read from the preferences on every access; nothing is cached here.
     */
    override val loginStoredData: LoginSendToRepositoryDTO
        get() = prefs.getStoredLoginData()

    override val loginStoredSystemData: LoginGetFromSystemDTO
        get() = prefs.getStoredLoginSystemData()

    override val pid: String?
        get() = prefs.getPid().ifEmpty { null }

    override fun getIsRegisterAllowed(): Boolean = prefs.getIsRegisterAllowed()

    override fun getIsFacebookLoginAllowed(): Boolean = prefs.getIsFacebookLoginAllowed()

    override fun isFirstAppLaunch(): Boolean = prefs.isFirstAppLaunch()

    override fun savePid(pid: String) = prefs.savePid(pid)

    override suspend fun getIsResetPasswordAllowed(): Boolean = prefs.getIsResetPasswordAllowed()

    override suspend fun getCountryIso(): String? = prefs.getCountryIso().ifEmpty { null }

    override suspend fun getIsGuestModeEnabled(): Boolean = prefs.getIsGuestModeEnabled()

    override suspend fun setGuestModeEnable(isGuestEnable: Boolean) = prefs.setGuestModeEnable(isGuestEnable)

    override suspend fun setLastSessionRefreshingTime(lastRefreshingTime: Long) =
        prefs.setLastSessionRefreshingTime(lastRefreshingTime)

    override suspend fun clearStoredPid() = prefs.clearPid()

    override suspend fun clearLoginStoredData() = prefs.clearLoginData()

    override suspend fun saveLoginData(data: LoginSendToRepositoryDTO) = prefs.saveLoginData(data)

    override suspend fun saveLoginSystemData(data: LoginGetFromSystemDTO) = prefs.saveLoginSystemData(data)

    override suspend fun saveAvailabilityFeature(data: LoginNetResult) = prefs.saveFeaturesAvailability(data)

    override suspend fun saveIsLoginByQREnabled(enabled: Boolean) = prefs.saveIsLoginByQREnabled(enabled)

    /**
     * Null (the features could not be read) stores every login feature as off and no country.
     */
    override suspend fun setupFeaturesDataAllowed(data: FeaturesDataDto?) =
        prefs.setupFeaturesDataAllowed(data ?: FeaturesDataDto(false, false, false, false, false, false))

    /**
     * Null (the social data could not be read) stores no Facebook ids and Facebook login as not allowed.
     */
    override suspend fun setSocialData(data: SocialLoginDto?) = prefs.setSocialData(data ?: SocialLoginDto())

    /**
     * Returned as stored, without the empty-to-null rule used for pid.
     */
    override suspend fun getDefaultProfileId(): String = prefs.getDefaultProfileId()

    override suspend fun setDefaultProfileId(id: String) = prefs.saveDefaultProfileId(id)

    override suspend fun setDefaultProfileName(name: String) = prefs.saveDefaultProfileName(name)

    override suspend fun redirect(url: String) = prefs.saveServerRedirectUrl(url)

    override suspend fun resetRedirect() = prefs.clearServerRedirectUrl()

    override suspend fun login(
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
    ): DataResult<LoginNetResult> {
        // Every argument goes into the body under the server's field name, and isGuestMode is sent
        // as a boolean.
        val body = mapOf(
            "macAddress" to mac,
            "serialNumber" to serial,
            "pid" to pid,
            "userName" to userName,
            "password" to password,
            "linkCode" to linkCode,
            "deviceModel" to deviceModel,
            "securityCode" to securityCode,
            "deviceType" to deviceType,
            "keyHash" to keyHash,
            "accessToken" to accessToken,
            "isGuestMode" to isGuestMode,
        )
        // Goes through loggedIn, so a session id in the answer is stored before this returns.
        return loggedIn(apiClient.post("/api/login", body, LoginResponse::class.java))
    }

    /**
     * Through toPhoneData, a success carries the id and seconds, and an error carries only the
     * seconds.
     */
    override suspend fun initLoginViaPhoneNumber(platform: String, phoneNumber: String): DataResult<InitPhoneDataDTO> =
        apiClient.post(
            "/api/login/phone/init",
            mapOf("platform" to platform, "phoneNumber" to phoneNumber),
            InitPhoneEntityResponse::class.java,
        ).toPhoneData()

    /**
     * Uses the id that the init call returned.
     */
    override suspend fun requestNewCodeForPhoneNumberLogin(platform: String, id: String): DataResult<InitPhoneDataDTO> =
        apiClient.post(
            "/api/login/phone/new-code",
            mapOf("platform" to platform, "id" to id),
            InitPhoneEntityResponse::class.java,
        ).toPhoneData()

    override suspend fun loginViaPhoneNumber(
        platform: String,
        id: String,
        smsCode: String,
        serial: String,
        mac: String,
    ): DataResult<LoginNetResult> {
        val body = DoLoginViaPhoneRequestBody(id, smsCode, serial, mac)
        // Ends in loggedIn like the other logins.
        return loggedIn(apiClient.post("/api/login/phone", body, LoginResponse::class.java))
    }

    /**
     * The server draws no image, so width and height are not sent; the screen draws the code from
     * its key.
     */
    override suspend fun generateQRCode(
        platform: String,
        deviceModel: String,
        firmware: String,
        serial: String,
        mac: String,
        width: Int,
        height: Int,
    ): DataResult<QRCodeDataDTO> {
        val body = mapOf(
            "platform" to platform,
            "deviceModel" to deviceModel,
            "firmware" to firmware,
            "serialNumber" to serial,
            "macAddress" to mac,
        )
        // A null body still gives a QRCodeDataDTO, whose identifier is then null.
        return apiClient.post("/api/login/qr/generate", body, QrCodeResponse::class.java)
            .mapData { QRCodeDataDTO(it?.qrIdentifier) }
    }

    /**
     * Asks again while the server answers 202 (not scanned yet), each time waiting there up to
     * QR_AWAIT_SECONDS. A wait that cancelQRScanningAwaiting ended gives an error with the message
     * "Canceled", as a cancelled call does.
     */
    override suspend fun startQRScanningAwaiting(platform: String, qrKey: String): DataResult<LoginNetResult> {
        // The same body, including waitSeconds, is sent on every round.
        val body = mapOf("platform" to platform, "qrIdentifier" to qrKey, "waitSeconds" to QR_AWAIT_SECONDS)
        try {
            while (true) {
                // Each round is a new POST, and the server holds it open for up to
                // QR_AWAIT_SECONDS.
                val result = apiClient.post("/api/login/qr/await", body, LoginResponse::class.java)
                val status = result.requestStatus
                // The cancel check comes first, so any error after a cancel, a 202 included, ends
                // the loop as cancelled instead of asking again. Only errors are checked, so a
                // success that arrives after a cancel still logs in.
                if (status is RequestStatus.ERROR && qrKey in cancelledQrKeys) {
                    return DataResult.error(CANCELED, exception = IOException(CANCELED))
                }
                // A success, or an error with any code other than "202", ends the loop through
                // loggedIn. For example, a 404 returns the error with its spam block time, while a
                // 202 loops.
                if (status !is RequestStatus.ERROR || status.receivedHTTPErrorCode != HTTP_PENDING) {
                    return loggedIn(result)
                }
                // Between rounds, this throws if the caller's coroutine was cancelled, so no
                // further POST is sent. The finally block still runs.
                currentCoroutineContext().ensureActive()
            }
        } finally {
            // The key is removed on every exit, whether success, error or exception, so it does
            // not mark a later await that uses the same key.
            cancelledQrKeys.remove(qrKey)
        }
    }

    override suspend fun cancelQRScanningAwaiting(platform: String, qrKey: String) {
        // Added before the cancel request is sent, so the await's current round already sees it if
        // that round fails. The cancel call's result is not looked at.
        cancelledQrKeys.add(qrKey)
        apiClient.post(
            "/api/login/qr/cancel",
            mapOf("platform" to platform, "qrIdentifier" to qrKey),
            QrCodeResponse::class.java,
        )
    }

    /**
     * A null body gives ChatKeys with both keys null.
     */
    override suspend fun getChatKeys(): DataResult<ChatKeys> =
        apiClient.get("/api/chat/keys", ChatKeysResponse::class.java)
            .mapData { ChatKeys(it?.publishKey, it?.subscriberKey) }

    override suspend fun getFingerPrintConfig(): DataResult<FingerPrintConfig> =
        apiClient.get("/api/fingerprint/config", FingerPrintConfig::class.java)

    /**
     * The server's features need no platform: those of the session's account, else the global ones.
     */
    override suspend fun getFeaturesInformation(platform: String): DataResult<FeaturesDataDto> =
        apiClient.get("/api/features", FeaturesDataResponse::class.java).mapData { response ->
            response?.let {
                // The country comes from countryLocation and is null when that is absent. A null
                // response gives null data.
                FeaturesDataDto(
                    isRegistrationEnabled = it.isRegistrationEnabled,
                    isResetPasswordEnabled = it.isResetPasswordEnabled,
                    isFacebookLoginEnable = it.isFacebookEnabled,
                    isGuestModeEnable = it.isGuestModeEnabled,
                    isSignInByQrCodeEnabled = it.isSignInByQrCodeEnabled,
                    isSignInWithPhoneEnabled = it.isSignInWithPhoneEnabled,
                    countryIso = it.countryLocation?.country,
                )
            }
        }

    override suspend fun getSocialData(): DataResult<SocialLoginDto> =
        apiClient.get("/api/social", SocialLoginDto::class.java)

    override suspend fun getTOA(): DataResult<LoginAnnouncement> =
        apiClient.get("/api/toa", LoginAnnouncement::class.java)

    /**
     * A success carries Unit, whatever the body says; an error carries null data.
     */
    override suspend fun acceptTOA(): DataResult<Unit> =
        apiClient.post("/api/toa/accept", null, AcceptedResponse::class.java).mapData { }

    /**
     * A null body or null content gives an empty list.
     */
    override suspend fun loadProfiles(): DataResult<List<Profile>> =
        apiClient.get("/api/profiles", ProfilesResponse::class.java).mapData { it?.content.orEmpty() }

    /**
     * The created profile is decoded but not passed on; a success carries Unit.
     */
    override suspend fun createProfile(name: String): DataResult<Unit> =
        apiClient.post("/api/profiles", mapOf("name" to name), Profile::class.java).mapData { }

    /**
     * The data is the id the server reports as active, and it may be null.
     */
    override suspend fun activateProfile(id: String): DataResult<String> =
        apiClient.post("/api/profiles/activate", mapOf("id" to id), ActiveProfileResponse::class.java)
            .mapData { it?.profileId }

    /**
     * Only the subscriber's email is sent.
     */
    override suspend fun registerSubscriber(platform: String, subscriber: Subscriber): DataResult<RegisterData> =
        apiClient.post(
            "/api/registration",
            mapOf("platform" to platform, "email" to subscriber.email),
            RegisterData::class.java,
        )

    /**
     * On an error, the data has the seconds before another try when the server gave them.
     */
    override suspend fun sendVerifyCode(
        platform: String,
        subscriberId: String,
        code: String,
    ): DataResult<EmailConfirmationDto> =
        apiClient.post(
            "/api/registration/verify",
            mapOf("platform" to platform, "id" to subscriberId, "code" to code),
            StatusResponse::class.java,
        ).mapData(onError = { EmailConfirmationDto(it.remainsSeconds) }) { EmailConfirmationDto(null) }

    override suspend fun retrieveVerifyCode(platform: String, subscriberId: String): DataResult<Unit> =
        apiClient.post(
            "/api/registration/code",
            mapOf("platform" to platform, "id" to subscriberId),
            CodeSentResponse::class.java,
        ).mapData { }

    /**
     * A status this app has no value for (the server's Registered) is null.
     */
    override suspend fun checkRegisterStatus(
        platform: String,
        subscriberId: String,
        subscriber: Subscriber?,
        mac: String,
        serial: String,
    ): DataResult<RegisterStatus> {
        // email is null when no subscriber is given.
        val body = mapOf(
            "platform" to platform,
            "id" to subscriberId,
            "serialNumber" to serial,
            "macAddress" to mac,
            "email" to subscriber?.email,
        )
        // Matched by exact, case-sensitive enum name. No match, or a null body, gives null data
        // with the request's status.
        return apiClient.post("/api/registration/status", body, StatusResponse::class.java)
            .mapData { response -> RegisterStatus.entries.firstOrNull { it.name == response?.status } }
    }

    override suspend fun initiateResetPasswordProcess(platform: String, account: String): DataResult<RegisterData> =
        apiClient.post(
            "/api/password-reset",
            mapOf("platform" to platform, "account" to account),
            RegisterData::class.java,
        )

    /**
     * On success and on error alike, the data is remainsSeconds: read from the body on success and
     * from RequestStatus.ERROR on an error.
     */
    override suspend fun retrievePasswordVerifyCode(platform: String, id: String, email: String): DataResult<Long> =
        apiClient.post(
            "/api/password-reset/code",
            mapOf("platform" to platform, "id" to id, "email" to email),
            CodeSentResponse::class.java,
        ).mapData(onError = { it.remainsSeconds }) { it?.remainsSeconds }

    /**
     * The data is the reset's status, CONFIRMED.
     */
    override suspend fun confirmResetPasswordCode(platform: String, id: String, code: String?): DataResult<String> =
        apiClient.post(
            "/api/password-reset/confirm",
            mapOf("platform" to platform, "id" to id, "code" to code),
            StatusResponse::class.java,
        ).mapData { it?.status }

    /**
     * A success carries Unit.
     */
    override suspend fun resetPassword(platform: String, id: String, password: String, code: String): DataResult<Unit> =
        apiClient.post(
            "/api/password-reset/password",
            mapOf("platform" to platform, "id" to id, "password" to password, "code" to code),
            StatusResponse::class.java,
        ).mapData { }

    /**
     * A login answer stores its session id, the time it was issued and the end of the first launch;
     * an error keeps the spam block time the server gave.
     */
    private fun loggedIn(result: DataResult<LoginResponse>): DataResult<LoginNetResult> {
        val status = result.requestStatus
        // The error status is kept, and its data holds only the spam block time.
        if (status is RequestStatus.ERROR) {
            return DataResult(status, LoginNetResult(spamBlockTime = status.spamBlockTime))
        }
        val answer = result.data
        val sessionId = answer?.sessionId
        // A null or blank session id stores nothing and leaves the first-launch flag as it was,
        // but the result is still a success.
        if (!sessionId.isNullOrBlank()) {
            prefs.saveSessionId(sessionId)
            prefs.discardFirstAppLaunch()
        }
        // A null answer gives a LoginNetResult with every field null.
        return DataResult.success(
            LoginNetResult(
                loginData = answer?.loginData,
                isToa = answer?.isToa,
                isLibraryEnabled = answer?.isLibraryEnabled,
                isEpgEnabled = answer?.isEpgEnabled,
                isTvEnabled = answer?.isTvEnabled,
                isMoviesEnabled = answer?.isMoviesEnabled,
                isCatchUpEnabled = answer?.isCatchUpEnabled,
                isTvshowEnabled = answer?.isTvshowEnabled,
            )
        )
    }

    private fun DataResult<InitPhoneEntityResponse>.toPhoneData(): DataResult<InitPhoneDataDTO> =
        mapData(onError = { InitPhoneDataDTO(null, it.remainsSeconds?.toInt()) }) {
            InitPhoneDataDTO(it?.id, it?.remainsSeconds)
        }

    /**
     * A login answer: the new session and what the app stores after a login.
     */
    private class LoginResponse(
        @SerializedName("sessionId") val sessionId: String? = null,
        @SerializedName("expiresAt") val expiresAt: Long? = null,
        @SerializedName("isToa") val isToa: Boolean? = null,
        @SerializedName("isTvEnabled") val isTvEnabled: Boolean? = null,
        @SerializedName("isEpgEnabled") val isEpgEnabled: Boolean? = null,
        @SerializedName("isCatchUpEnabled") val isCatchUpEnabled: Boolean? = null,
        @SerializedName("isMoviesEnabled") val isMoviesEnabled: Boolean? = null,
        @SerializedName("isTvshowEnabled") val isTvshowEnabled: Boolean? = null,
        @SerializedName("isLibraryEnabled") val isLibraryEnabled: Boolean? = null,
        @SerializedName("loginData") val loginData: LoginData? = null,
    )

    /**
     * Also used to decode the cancel answer, whose content is not read.
     */
    private class QrCodeResponse(
        @SerializedName("qrIdentifier") val qrIdentifier: String? = null,
    )

    private class ChatKeysResponse(
        @SerializedName("publishKey") val publishKey: String? = null,
        @SerializedName("subscriberKey") val subscriberKey: String? = null,
    )

    private class ProfilesResponse(
        @SerializedName("content") val content: List<Profile>? = null,
    )

    private class ActiveProfileResponse(
        @SerializedName("profileId") val profileId: String? = null,
    )

    private class AcceptedResponse(
        @SerializedName("accepted") val accepted: Boolean = false,
    )

    /**
     * Shared by the registration verify and status calls and by the password-reset confirm and
     * password calls.
     */
    private class StatusResponse(
        @SerializedName("id") val id: String? = null,
        @SerializedName("status") val status: String? = null,
    )

    /**
     * Shared by retrieveVerifyCode and retrievePasswordVerifyCode.
     */
    private class CodeSentResponse(
        @SerializedName("id") val id: String? = null,
        @SerializedName("remainsSeconds") val remainsSeconds: Long? = null,
    )

    companion object {
        /**
         * How long one QR await waits at the server; below the client's 10 s read timeout.
         */
        const val QR_AWAIT_SECONDS = 5
        // receivedHTTPErrorCode is compared with this text, so the code is held as a string.
        private const val HTTP_PENDING = "202"
        // Used as both the message and the IOException text of the cancelled await's result.
        private const val CANCELED = "Canceled"
    }
}
