/*
 * Answers device and build questions from three sources: live system services, the private
 * preferences file PREFS_FILE, and BuildConfig flags fixed at build time. Preference values are
 * read again on every call, so a later write shows at once. getSerial is the only member that
 * writes, storing a fresh UUID the first time it finds none.
 */
package com.tordanor.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.data_db.shared_preferences.PREFS_DEVICE_SERIAL
import com.tordanor.android.data_db.shared_preferences.PREFS_FILE
import com.tordanor.android.data_db.shared_preferences.PREFS_QR_CODE_REGISTRATION_ENABLE
import com.tordanor.android.data_db.shared_preferences.PREFS_USERDATA_DEVICE_EXTERNAL_IP
import java.util.UUID

/**
 * What the app knows of this device and of its own build.
 */
class AppSystemProvider(private val context: Context) : SystemProvider {
    /**
     * Same file and mode as AppLoginSystemProvider's preferences, so the serial stored here is the
     * one login sends.
     */
    private val preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** A television UI mode, or a device with the leanback (TV) feature. */
    override val isDeviceTVBox: Boolean
        get() = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * Off until something stores true under PREFS_QR_CODE_REGISTRATION_ENABLE;
     * AppLoginSystemProvider decides whether to show the QR registration scan from this.
     */
    override val isQRCodeRegistrationEnable: Boolean
        get() = preferences.getBoolean(PREFS_QR_CODE_REGISTRATION_ENABLE, false)

    /**
     * On exactly when the build sets a non-empty redirect URL, the same value inAppWebRedirectUrl
     * returns.
     */
    override val isSignUpRedirectToWebEnable: Boolean
        get() = BuildConfig.SIGNUP_WEB_REDIRECT_URL.isNotEmpty()

    override val isEnabledStreamReportStatistic: Boolean = true

    /** A serial made once for this install and kept. */
    override fun getSerial(): String = preferences.getString(PREFS_DEVICE_SERIAL, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(PREFS_DEVICE_SERIAL, it).apply() }

    override fun getApplicationID(): String = BuildConfig.APPLICATION_ID

    override fun getAppVersionName(): String = BuildConfig.VERSION_NAME

    /**
     * An empty string, never null, when nothing is stored, so callers need no null check.
     */
    override fun getExternalIP(): String = preferences.getString(PREFS_USERDATA_DEVICE_EXTERNAL_IP, "") ?: ""

    override fun isAutoLogin(): Boolean = BuildConfig.AUTOLOGIN

    override fun isLauncher(): Boolean = BuildConfig.STB_LAUNCHER

    override fun isNPAWEnable(): Boolean = BuildConfig.NPAW_ENABLE

    /**
     * True only when Play services report SUCCESS; any other result, such as missing or outdated
     * services, counts as off.
     */
    override fun isChromeCastOn(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    override fun inAppWebRedirectUrl(): String = BuildConfig.SIGNUP_WEB_REDIRECT_URL
}
