/*
 * Declares PipScope, a javax.inject scope annotation kept at runtime and also marked Reusable.
 */
package com.tordanor.android.base_ui.di.pip

import dagger.Reusable

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Reusable
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PipScope
