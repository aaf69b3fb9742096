package com.tordanor.android

import android.content.Context
import android.os.Build
import com.tordanor.android.base_core.domain.login.entity.LoginGetFromSystemDTO
import com.tordanor.android.data_db.shared_preferences.PREFS_DEVICE_MAC_ADDRESS
import com.tordanor.android.data_db.shared_preferences.PREFS_FILE
import com.tordanor.android.data_db.shared_preferences.PREFS_USERDATA_TIMEZONE
import com.tordanor.android.login_core.LoginSystemProvider
import java.security.SecureRandom

/**
 * What login knows of this device and build. The device is the serial AppSystemProvider keeps and a
 * MAC-like id made once for this install and kept under PREFS_DEVICE_MAC_ADDRESS.
 */
class AppLoginSystemProvider(context: Context) : LoginSystemProvider {
    private val preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private val systemProvider = AppSystemProvider(context)

    override val isNoraGo: Boolean = BuildConfig.NORA_GO

    override val loginSystemData: LoginGetFromSystemDTO
        get() = LoginGetFromSystemDTO(getMacAddress(), systemProvider.getSerial(), SERIAL_GENERATION_VERSION)

    override val deviceModel: String
        get() = Build.MODEL

    override val isShowQRCodeScanToRegister: Boolean
        get() = systemProvider.isQRCodeRegistrationEnable

    /**
     * This build has no remote config to switch QR login off; the server's features decide.
     */
    override val isQrLoginFeatureEnabledInFirebase: Boolean = true

    /**
     * One placeholder logo for both themes.
     */
    override val appLogoID: Int = R.drawable.ic_app_logo
    override val appLogoIDForDarkTheme: Int = R.drawable.ic_app_logo

    override fun getCurrentVersionOfSerialNumberGeneration(): Int = SERIAL_GENERATION_VERSION

    override fun setTimeZone(timeZone: String?) {
        val editor = preferences.edit()
        if (timeZone == null) editor.remove(PREFS_USERDATA_TIMEZONE)
        else editor.putString(PREFS_USERDATA_TIMEZONE, timeZone)
        editor.apply()
    }

    /**
     * Six random bytes as xx:xx:xx:xx:xx:xx, marked locally administered and unicast like any
     * generated MAC address.
     */
    private fun getMacAddress(): String {
        preferences.getString(PREFS_DEVICE_MAC_ADDRESS, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val bytes = ByteArray(6).also { SecureRandom().nextBytes(it) }
        bytes[0] = ((bytes[0].toInt() and 0xFE) or 0x02).toByte()
        val mac = bytes.joinToString(":") { "%02X".format(it) }
        preferences.edit().putString(PREFS_DEVICE_MAC_ADDRESS, mac).apply()
        return mac
    }

    companion object {
        /**
         * The serial is AppSystemProvider's: a random UUID kept for the install.
         */
        const val SERIAL_GENERATION_VERSION = 1
    }
}
