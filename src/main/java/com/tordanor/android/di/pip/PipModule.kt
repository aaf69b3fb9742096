/*
 * Declares a Dagger module with no bindings, so listing it adds nothing to a graph.
 */
package com.tordanor.android.di.pip

@dagger.Module
interface PipModule
