/*
 * Declares the holder that creates, returns and releases each feature's injection component, with
 * one get, create and release method per feature. Fifteen features follow this pattern. The main
 * frame and Pip groups return their own subcomponent types, and every other group returns
 * FeatureComponent. The interface does not itself enforce calling create before get or release.
 */
package com.tordanor.android.base_ui.di

import com.tordanor.android.base_ui.di.main_frame.MainFrameSubComponent
import com.tordanor.android.base_ui.di.pip.PipSubComponent

/**
 * Each feature has its own create and release pair, so one feature's component can be dropped
 * without touching the others.
 */
interface AppComponentsHolder {

    fun getBaseComponent(): FeatureComponent
    fun createBaseComponent()
    fun releaseBaseComponent()

    fun getLoginComponent(): FeatureComponent
    fun createLoginComponent()
    fun releaseLoginComponent()

    fun getErrorComponent(): FeatureComponent
    fun createErrorComponent()
    fun releaseErrorComponent()

    fun getMainComponent(): FeatureComponent
    fun createMainComponent()
    fun releaseMainComponent()

    fun getAppsComponent(): FeatureComponent
    fun createAppsComponent()
    fun releaseAppsComponent()

    /**
     * Unlike most groups, this returns MainFrameSubComponent instead of FeatureComponent.
     */
    fun getMainFrameComponents(): MainFrameSubComponent
    fun createMainFrameComponents()
    fun releaseMainFrameComponents()

    /**
     * Returns PipSubComponent, which in turn hands out the single Pip component.
     */
    fun getPipComponents(): PipSubComponent
    fun createPipComponents()
    fun releasePipComponents()

    fun getSettingsComponent(): FeatureComponent
    fun createSettingsComponent()
    fun releaseSettingsComponent()

    fun getTvComponent(): FeatureComponent
    fun createTvComponent()
    fun releaseTvComponent()

    fun getEpgComponent(): FeatureComponent
    fun createEpgComponent()
    fun releaseEpgComponent()

    fun getVodComponent(): FeatureComponent
    fun createVodComponent()
    fun releaseVodComponent()

    fun getLiveEventsComponent(): FeatureComponent
    fun createLiveEventsComponent()
    fun releaseLiveEventsComponent()

    fun getMediaComponent(): FeatureComponent
    fun createMediaComponent()
    fun releaseMediaComponent()

    fun getCatchupComponent(): FeatureComponent
    fun createCatchupComponent()
    fun releaseCatchupComponent()

    fun getMyListComponent(): FeatureComponent
    fun createMyListComponent()
    fun releaseMyListComponent()
}
