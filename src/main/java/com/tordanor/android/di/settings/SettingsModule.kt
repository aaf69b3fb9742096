package com.tordanor.android.di.settings

/**
 * Declares no bindings: the section has no code in the app yet.
 */
@dagger.Module
interface SettingsModule
