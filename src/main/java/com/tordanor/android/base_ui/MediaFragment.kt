package com.tordanor.android.base_ui

/**
 * Marker type of the fragments that host the player (StbMediaFragment, MobileMediaFragment).
 */
interface MediaFragment
