package com.tordanor.android.di.epg

/**
 * Declares no bindings: the section has no code in the app yet.
 */
@dagger.Module
interface EpgModule
