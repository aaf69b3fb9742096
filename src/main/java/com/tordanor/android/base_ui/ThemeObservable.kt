package com.tordanor.android.base_ui

/**
 * Marker type of what a screen watches for app theme changes.
 */
interface ThemeObservable
