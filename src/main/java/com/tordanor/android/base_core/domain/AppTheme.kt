package com.tordanor.android.base_core.domain

/**
 * The themes the app can show. A theme is stored by its name, and the build's default theme names
 * in BuildConfig are names of these constants.
 */
enum class AppTheme {
    MOBILE_LIGHT_DEFAULT_THEME,
    MOBILE_DARK_DEFAULT_THEME,
    MOBILE_GRAY_MINT_THEME,
    MOBILE_RED_SPARK_THEME,
    ATB_LIGHT_DEFAULT_THEME,
}

/**
 * Only the dark default theme counts as dark; every other theme uses the light assets.
 */
fun isDarkTheme(theme: AppTheme): Boolean = theme == AppTheme.MOBILE_DARK_DEFAULT_THEME
