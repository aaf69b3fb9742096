package com.tordanor.android.base_ui.di

/**
 * Marker type of the application's Dagger component.
 */
interface ApplicationComponent
