package com.tordanor.android.di

import javax.inject.Scope

/**
 * One instance for the whole app: the application component's scope.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class TordanorApplication
