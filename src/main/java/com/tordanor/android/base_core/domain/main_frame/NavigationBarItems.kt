package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.NavigationItems

/**
 * The entries of the navigation bar, each opening one section of the app.
 */
enum class NavigationBarItems(val navigationItem: NavigationItems) {
    HOME(NavigationItems.HOME),
    TV(NavigationItems.TV_PLAYER),
    EPG(NavigationItems.EPG),
    CATCH_UP(NavigationItems.CATCH_UP),
    VOD(NavigationItems.VOD),
    MOVIES(NavigationItems.MOVIE_MAIN),
    TV_SHOWS(NavigationItems.TV_SHOW),
    LIVE_EVENTS(NavigationItems.LIVE_EVENTS_MAIN),
    MY_LIST(NavigationItems.MY_LIST_MAIN),
    APPS(NavigationItems.APPS),
    SETTINGS(NavigationItems.SETTINGS),
}
