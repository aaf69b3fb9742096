package com.tordanor.android.di.main

/**
 * Declares no bindings: the section has no code in the app yet.
 */
@dagger.Module
interface MainModule
