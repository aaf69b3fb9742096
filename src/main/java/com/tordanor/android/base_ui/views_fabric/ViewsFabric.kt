package com.tordanor.android.base_ui.views_fabric

import android.content.Context

import com.tordanor.android.base_core.domain.AppTheme

/**
 * The painters of one app theme that the screens style their views with.
 */
class ViewsFabric(context: Context, appTheme: AppTheme) {
    val baseCardPainter = BaseCardPainter(context, appTheme)
    val settingsButtonPainter = SettingsButtonPainter(context, appTheme)

    class BaseCardPainter(val context: Context, val appTheme: AppTheme)

    class SettingsButtonPainter(val context: Context, val appTheme: AppTheme)
}
