/*
 * Defines the navigation targets and maps each one to its section. getFeatureGlobalItem is a when
 * over the enum, and any item not named in a branch falls to else and maps to itself. A new screen
 * added to the enum is therefore treated as its own section until a branch names it.
 * LIVE_EVENTS_GROUP and MY_LIST_GROUP are sets of items to test with contains.
 */
package com.tordanor.android.base_core.domain

/**
 * Every place the app can navigate to. The sections of the app are the global items that
 * getFeatureGlobalItem gives; the other items are screens inside one section.
 */
enum class NavigationItems {
    NO_NAVIGATION,
    CORE,
    HOME,
    APPS,
    BUNDLE_LIST,
    MOBILE_PIP_FRAGMENT,

    LOGIN,
    LOGIN_BEGIN,
    LOGIN_SELECT_CREDENTIAL,
    LOGIN_SECURITY_CODE,
    LOGIN_CHANGE_PIN,
    LOGIN_CHANGE_PID,
    LOGIN_CHOOSE_PROFILE,
    LOGIN_CREATE_PROFILE,

    TV_PLAYER,
    TV_LIST,
    TV_MAIN_SCREEN,
    TV_SEARCH,
    EPG,

    CATCH_UP,
    CATCH_UP_CONTENT,
    CATCH_UP_PLAYER,

    VOD,
    MOVIE_MAIN,
    MOVIE_LIST,
    MOVIE_CATEGORY_CONTENT,
    MOVIE_PREVIEW,
    MOVIE_PLAYER,
    TV_SHOW,
    TV_SHOW_LIST,
    TV_SHOW_CATEGORY_CONTENT,
    TV_SHOW_PREVIEW,
    TV_SHOW_PLAYER,

    MY_LIST_MAIN,
    LIVE_EVENTS_MAIN,
    LIVE_EVENTS_LIST,
    LIVE_EVENTS_SEARCH,
    LIVE_EVENTS_PREVIEW,

    SETTINGS,
    SETTINGS_PROFILE,
    SETTINGS_CREATE_PROFILE,
    SETTINGS_EDIT_PROFILE,
    SETTINGS_TOA,
    SETTINGS_QR_SCANNER,
    THEMES,
    ACCOUNT_INFO,
    DEVICE_INFO,
    GLOBAL_SETTINGS,
}

/**
 * Unlike getFeatureGlobalItem's branch, this list includes LIVE_EVENTS_MAIN itself, so contains is
 * true for the section and for all its screens.
 */
val LIVE_EVENTS_GROUP: Collection<NavigationItems> = listOf(
    NavigationItems.LIVE_EVENTS_MAIN,
    NavigationItems.LIVE_EVENTS_LIST,
    NavigationItems.LIVE_EVENTS_SEARCH,
    NavigationItems.LIVE_EVENTS_PREVIEW,
)

val MY_LIST_GROUP: Collection<NavigationItems> = listOf(NavigationItems.MY_LIST_MAIN)

/**
 * The section an item belongs to; a section, and an item of no section, is its own global item.
 */
fun NavigationItems.getFeatureGlobalItem(): NavigationItems = when (this) {
    NavigationItems.LOGIN_BEGIN,
    NavigationItems.LOGIN_SELECT_CREDENTIAL,
    NavigationItems.LOGIN_SECURITY_CODE,
    NavigationItems.LOGIN_CHANGE_PIN,
    NavigationItems.LOGIN_CHANGE_PID,
    NavigationItems.LOGIN_CHOOSE_PROFILE,
    NavigationItems.LOGIN_CREATE_PROFILE -> NavigationItems.LOGIN

    // The TV screens map to TV_PLAYER rather than to a separate TV section item; TV_SEARCH, for
    // example, gives TV_PLAYER.
    NavigationItems.TV_LIST,
    NavigationItems.TV_MAIN_SCREEN,
    NavigationItems.TV_SEARCH -> NavigationItems.TV_PLAYER

    NavigationItems.CATCH_UP_CONTENT,
    NavigationItems.CATCH_UP_PLAYER -> NavigationItems.CATCH_UP

    // Movie screens go to MOVIE_MAIN, not VOD; VOD, like HOME, APPS, EPG and MY_LIST_MAIN, reaches
    // else and is its own section.
    NavigationItems.MOVIE_LIST,
    NavigationItems.MOVIE_CATEGORY_CONTENT,
    NavigationItems.MOVIE_PREVIEW,
    NavigationItems.MOVIE_PLAYER -> NavigationItems.MOVIE_MAIN

    NavigationItems.TV_SHOW_LIST,
    NavigationItems.TV_SHOW_CATEGORY_CONTENT,
    NavigationItems.TV_SHOW_PREVIEW,
    NavigationItems.TV_SHOW_PLAYER -> NavigationItems.TV_SHOW

    NavigationItems.LIVE_EVENTS_LIST,
    NavigationItems.LIVE_EVENTS_SEARCH,
    NavigationItems.LIVE_EVENTS_PREVIEW -> NavigationItems.LIVE_EVENTS_MAIN

    // THEMES, ACCOUNT_INFO, DEVICE_INFO and GLOBAL_SETTINGS count as settings screens, though
    // their names lack the SETTINGS prefix.
    NavigationItems.SETTINGS_PROFILE,
    NavigationItems.SETTINGS_CREATE_PROFILE,
    NavigationItems.SETTINGS_EDIT_PROFILE,
    NavigationItems.SETTINGS_TOA,
    NavigationItems.SETTINGS_QR_SCANNER,
    NavigationItems.THEMES,
    NavigationItems.ACCOUNT_INFO,
    NavigationItems.DEVICE_INFO,
    NavigationItems.GLOBAL_SETTINGS -> NavigationItems.SETTINGS

    else -> this
}
