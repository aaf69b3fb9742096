package com.tordanor.android.apps.di

import com.tordanor.android.base_ui.di.FeatureComponent

/**
 * AppComponentsHolder hands this out from getAppsComponent; the apps screen casts what provideStbComponent
 * gives to its own subcomponent and injects itself.
 */
interface AppsSubComponent : FeatureComponent {
    fun provideStbComponent(): FeatureComponent
}
