/*
 * Maps app-level enums to Android resource IDs for the mobile UI: a theme choice to a style
 * resource, and a navigation item to a fragment destination ID. Both are pure top-level functions
 * built on one `when` each, with an `else` branch that supplies the result for any value not
 * listed.
 */
package com.tordanor.android.ui_mobile

import com.tordanor.android.base_core.domain.AppTheme
import com.tordanor.android.base_core.domain.NavigationItems

/**
 * Resolves a style resource for the activity theme; any AppTheme value other than the four listed
 * falls back to MobileLightDefaultTheme, so the result is always a usable style.
 */
fun getThemeByAppThemeItem(appTheme: AppTheme): Int {
    return when (appTheme) {
        AppTheme.MOBILE_LIGHT_DEFAULT_THEME -> R.style.MobileLightDefaultTheme
        AppTheme.MOBILE_DARK_DEFAULT_THEME -> R.style.MobileDarkDefaultTheme
        AppTheme.MOBILE_GRAY_MINT_THEME -> R.style.MobileGrayMintTheme
        AppTheme.MOBILE_RED_SPARK_THEME -> R.style.MobileRedSparkTheme
        else -> R.style.MobileLightDefaultTheme
    }
}

/**
 * Returns the fragment destination ID for a navigation item, or 0 for any unlisted item; 0 is
 * never a valid Android resource ID, so callers can test for it.
 */
fun getNavigationRoute(navigationItem: NavigationItems): Int {
    return when (navigationItem) {
        // Several items share one destination: TV_SHOW, for example, resolves to
        // mobileVodFragment, the same ID as VOD, so the returned ID alone cannot tell them apart.
        NavigationItems.MOVIE_MAIN,
        NavigationItems.VOD,
        NavigationItems.TV_SHOW -> { R.id.mobileVodFragment }

        NavigationItems.MOVIE_LIST -> { R.id.mobileMoviesListFragment }
        // Player and preview items for movies both land on the preview fragment rather than a
        // separate player destination.
        NavigationItems.MOVIE_PLAYER,
        NavigationItems.MOVIE_PREVIEW -> { R.id.mobileVodPreviewFragment }
        NavigationItems.MOVIE_CATEGORY_CONTENT -> { R.id.mobileMoviesCategoryContentFragment }

        // The same applies to TV shows: TV_SHOW_PLAYER and TV_SHOW_PREVIEW both map to
        // mobileTvShowPreviewFragment.
        NavigationItems.TV_SHOW_PLAYER,
        NavigationItems.TV_SHOW_PREVIEW -> { R.id.mobileTvShowPreviewFragment }
        NavigationItems.TV_SHOW_CATEGORY_CONTENT -> { R.id.mobileTvShowCategoryContentFragment }
        NavigationItems.TV_SHOW_LIST -> { R.id.mobileTvShowListFragment }

        NavigationItems.HOME -> { R.id.mobileMainFragment }

        NavigationItems.CATCH_UP -> { R.id.mobileCatchupFragment }
        NavigationItems.CATCH_UP_CONTENT -> { R.id.mobileCatchupProgrammesFragment }
        NavigationItems.CATCH_UP_PLAYER -> { R.id.mobileCatchupPlayFragment }

        NavigationItems.EPG -> { R.id.mobileEpgFragment }
        NavigationItems.TV_LIST -> { R.id.mobileTvFragment }

        // TV_SEARCH has no destination of its own and opens the TV main fragment.
        NavigationItems.TV_MAIN_SCREEN,
        NavigationItems.TV_SEARCH -> { R.id.mobileTvMainFragment }

        NavigationItems.TV_PLAYER -> { R.id.mobileTvPlayerFragment }

        NavigationItems.SETTINGS -> { R.id.mobileSettingsFragment }
        NavigationItems.SETTINGS_CREATE_PROFILE -> { R.id.mobileSettingsCreateUserProfileFragment }
        NavigationItems.SETTINGS_EDIT_PROFILE -> { R.id.mobileSettingsEditUserProfileFragment }
        NavigationItems.SETTINGS_PROFILE -> { R.id.mobileSettingsProfilesFragment }
        NavigationItems.THEMES -> { R.id.mobileSettingsThemesFragment }
        NavigationItems.ACCOUNT_INFO -> { R.id.mobileSettingsAccountInformationFragment }
        NavigationItems.DEVICE_INFO -> { R.id.mobileSettingsDeviceInformationFragment }
        NavigationItems.GLOBAL_SETTINGS -> { R.id.mobileSettingsGlobalSettingsFragment }
        NavigationItems.SETTINGS_TOA -> { R.id.mobileSettingsToaFragment }
        NavigationItems.SETTINGS_QR_SCANNER -> { R.id.mobileSettingsQrFragment }

        // All seven login items resolve to the single login fragment, so the returned ID does not
        // show which login step was requested.
        NavigationItems.LOGIN_CREATE_PROFILE,
        NavigationItems.LOGIN,
        NavigationItems.LOGIN_BEGIN,
        NavigationItems.LOGIN_CHANGE_PID,
        NavigationItems.LOGIN_SELECT_CREDENTIAL,
        NavigationItems.LOGIN_SECURITY_CODE,
        NavigationItems.LOGIN_CHOOSE_PROFILE -> { R.id.mobileLoginFragment }

        NavigationItems.MY_LIST_MAIN -> { R.id.mobileMyListMainFragment }
        NavigationItems.LIVE_EVENTS_MAIN -> { R.id.mobileLiveEventsMainFragment }
        NavigationItems.LIVE_EVENTS_LIST -> { R.id.mobileLiveEventsListFragment }
        NavigationItems.LIVE_EVENTS_PREVIEW -> { R.id.mobileLiveEventsPreviewFragment }

        // CORE maps to mobileClearFragment.
        NavigationItems.CORE -> { R.id.mobileClearFragment }
        NavigationItems.BUNDLE_LIST -> { R.id.mobileBundleListFragment }
        NavigationItems.MOBILE_PIP_FRAGMENT -> { R.id.mobilePipFragment }
        else -> 0
    }
}
