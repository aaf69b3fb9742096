/*
 * Waits for the given delay, then shows or hides the app logo, name and version on
 * MobileSingleActivity according to the navigation item being moved to.
 */
package com.tordanor.android.ui_mobile

import android.view.View

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.NavigationItems

import kotlinx.coroutines.delay

internal suspend fun MobileSingleActivity.moveToNavigationItemDelayed(delay: Long, item: NavigationItems) {
    delay(delay)
    // && binds tighter than ||, so SETTINGS shows the logo even when isAppLogoEnable is false;
    // other items need both the flag and a main-screen feature.
    if (AppConfigProvider.config.isAppLogoEnable && isFeatureMainScreen(item) || item == NavigationItems.SETTINGS) {
        appLogoLayout?.visibility = View.VISIBLE
    } else {
        appLogoLayout?.visibility = View.INVISIBLE
    }
    // Name and version appear only on SETTINGS, and are hidden but still take up space everywhere
    // else.
    if (item == NavigationItems.SETTINGS) {
        appName?.visibility = View.VISIBLE
        appVersion?.visibility = View.VISIBLE
    } else {
        appName?.visibility = View.INVISIBLE
        appVersion?.visibility = View.INVISIBLE
    }
}
