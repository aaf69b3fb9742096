package com.tordanor.android.di.base

/**
 * Declares no bindings: the section has no code in the app yet.
 */
@dagger.Module
interface BaseModule
