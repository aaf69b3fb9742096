package com.tordanor.android.di

import com.tordanor.android.AppFingerPrintManager
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import dagger.Module
import dagger.Provides

/**
 * One fingerprint connection for the app, so that whoever disconnects it ends the one login connected.
 */
@Module
class FingerPrintModule {
    @Provides
    @TordanorApplication
    fun provideFingerPrintManager(manager: AppFingerPrintManager): FingerPrintManager = manager
}
