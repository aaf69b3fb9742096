package com.tordanor.android.base_ui.di

import com.tordanor.android.base_core.domain.SystemProvider

/**
 * The application implements this. Screens reach the Dagger graph through subComponents, and the
 * player screens the device's system provider (for the cast session).
 */
interface AppTordanor {
    val subComponents: AppComponentsHolder

    fun getAppSystemProvider(): SystemProvider?
}
