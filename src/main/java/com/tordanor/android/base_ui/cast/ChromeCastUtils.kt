/*
 * Reads or ends the current Cast session, but only when Google Play services report success and
 * the SystemProvider says Chromecast is on. It also builds image URLs by putting sizes into a
 * "{{size}}" placeholder. Each URL is checked with LauncherUtils.urlValidation, and a no-logo URL
 * is returned when no candidate passes.
 */
package com.tordanor.android.base_ui.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.tordanor.android.base_core.LauncherUtils
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_ui.R

/**
 * Returns null if context is null, Play services are unavailable, Chromecast is off, or
 * CastContext throws.
 */
fun getCurrentCastSession(context: Context?, systemProvider: SystemProvider?): CastSession? {
    val isPlayServiceEnabled = context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    val isChromeCastOn = systemProvider?.isChromeCastOn() ?: false
    var currentSession: CastSession? = null
    // context is checked again so the compiler can smart-cast it to non-null below.
    if (isPlayServiceEnabled && isChromeCastOn && context != null) {
        try {
            currentSession = CastContext.getSharedInstance(context).sessionManager.currentCastSession
        } catch (e: Exception) {
        }
    }
    return currentSession
}

/**
 * This call has no try block, so any exception from CastContext.getSharedInstance reaches the
 * caller.
 */
fun stopCurrentSession(context: Context?, systemProvider: SystemProvider?) {
    val isPlayServiceEnabled = context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    val isChromeCastOn = systemProvider?.isChromeCastOn() ?: false
    if (isPlayServiceEnabled && isChromeCastOn && context != null) {
        if (CastContext.getSharedInstance(context).sessionManager.currentCastSession != null) {
            CastContext.getSharedInstance(context).sessionManager.endCurrentSession(true)
        }
    }
}

/**
 * A null or empty size list takes the fixed channel-logo sizes. Otherwise each listed size is
 * tried in order. Both paths fall back to the no_logo_url_for_cast string resource.
 */
fun getImgUrl(
    url: String?,
    context: Context,
    sizesValues: List<String>? = null
): String {
    if (sizesValues == null || sizesValues.isEmpty()) {
        val noLogoString = context.getString(R.string.no_logo_url_for_cast)
        return getChannelSizesImgUrl(url, noLogoString)
    } else {
        val noLogoString = context.getString(R.string.no_logo_url_for_cast)
        return getImgUrl(url, noLogoString, sizesValues)
    }
}

fun getImgUrl(
    imgUrl: String?,
    noImgUrl: String,
    sizesValues: List<String>
): String {
    // A null or empty URL returns the fallback without trying any size.
    if (imgUrl == null || imgUrl.isEmpty()) return noImgUrl

    // The first valid substitution wins. For example, with sizes ["300x200", "100x50"] and
    // ".../{{size}}.png", ".../300x200.png" is checked first.
    for (item in sizesValues) {
        val matchUrl = imgUrl.replace("{{size}}", item)
        if (LauncherUtils.urlValidation(matchUrl)) {
            return matchUrl
        }
    }
    return noImgUrl
}

fun getChannelSizesImgUrl(
    imgUrl: String?,
    noImgUrl: String
): String {
    // Tries 170x100 first, then 53x31. A null imgUrl leaves largeLogo null, which gives noImgUrl.
    val largeLogo = imgUrl?.replace("{{size}}", "170x100")
    if (!largeLogo.isNullOrEmpty()) {
        if (!LauncherUtils.urlValidation(largeLogo)) {
            // falls back to the smaller logo size
            val valid = imgUrl!!.replace("{{size}}", "53x31")
            if (LauncherUtils.urlValidation(valid)) {
                return valid
            }
        } else return largeLogo
    }

    return noImgUrl
}
