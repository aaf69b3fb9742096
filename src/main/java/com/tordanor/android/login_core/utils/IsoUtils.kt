package com.tordanor.android.login_core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Country codes as login uses them.
 */
object IsoUtils {
    /**
     * The international calling prefix of a country ("+44" for "GB"); null for an unknown or missing
     * country.
     */
    fun getPhonePrefix(countryIso: String?): String? {
        if (countryIso.isNullOrBlank()) return null
        val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.trim().uppercase())
        return if (code == 0) null else "+$code"
    }
}
