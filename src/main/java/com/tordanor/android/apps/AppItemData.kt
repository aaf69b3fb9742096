package com.tordanor.android.apps

import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable

/**
 * One installed app of the apps grid: its package, and the name and icon read from its resources.
 */
class AppItemData {
    var applicationInfo: ApplicationInfo? = null
    var appName: String? = null
    var icon: Drawable? = null
}
