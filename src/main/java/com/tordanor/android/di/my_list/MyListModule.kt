package com.tordanor.android.di.my_list

/**
 * Declares no bindings: the section has no code in the app yet.
 */
@dagger.Module
interface MyListModule
