/*
 * Checks getFeatureGlobalItem, which maps a screen to the top-level section that owns it, for
 * example MOVIE_PREVIEW to MOVIE_MAIN and TV_SEARCH to TV_PLAYER.
 */
package com.tordanor.android.base_core.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationItemsTest {
    @Test
    fun screensMapToTheirSectionAndSectionsToThemselves() {
        assertEquals(NavigationItems.MOVIE_MAIN, NavigationItems.MOVIE_PREVIEW.getFeatureGlobalItem())
        assertEquals(NavigationItems.TV_SHOW, NavigationItems.TV_SHOW_PLAYER.getFeatureGlobalItem())
        assertEquals(NavigationItems.TV_PLAYER, NavigationItems.TV_SEARCH.getFeatureGlobalItem())
        assertEquals(NavigationItems.CATCH_UP, NavigationItems.CATCH_UP_PLAYER.getFeatureGlobalItem())
        assertEquals(NavigationItems.LIVE_EVENTS_MAIN, NavigationItems.LIVE_EVENTS_PREVIEW.getFeatureGlobalItem())
        assertEquals(NavigationItems.LOGIN, NavigationItems.LOGIN_CHOOSE_PROFILE.getFeatureGlobalItem())
        assertEquals(NavigationItems.SETTINGS, NavigationItems.THEMES.getFeatureGlobalItem())
        // Top-level sections map to themselves, so applying getFeatureGlobalItem to its own result
        // gives the same item back.
        for (section in listOf(NavigationItems.HOME, NavigationItems.VOD, NavigationItems.MY_LIST_MAIN, NavigationItems.TV_PLAYER)) {
            assertEquals(section, section.getFeatureGlobalItem())
        }
    }
}
