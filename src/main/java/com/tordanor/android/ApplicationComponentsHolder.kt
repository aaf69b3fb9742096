/*
 * Caches one dependency-injection subcomponent per feature area, each obtained on demand from the
 * application component and kept in its own nullable field. For every feature, the get method
 * calls create only when the field is null, the create method always replaces the field with a
 * fresh instance from the matching provide method, and the release method clears the field. A null
 * field means "not created yet" or "released", and both cases are handled the same way. No call
 * order is required, because get works without an earlier create, and after a release the next get
 * builds a new instance.
 */
package com.tordanor.android

import com.tordanor.android.base_ui.di.AppComponentsHolder
import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.android.base_ui.di.main_frame.MainFrameSubComponent
import com.tordanor.android.base_ui.di.pip.PipSubComponent
import com.tordanor.android.di.ApplicationComponentImpl

/**
 * The holder never builds subcomponents itself. It only asks the applicationComponent passed to
 * its constructor and caches what that returns, so everything held here comes from that one
 * object.
 */
internal class ApplicationComponentsHolder(private val applicationComponent: ApplicationComponentImpl) : AppComponentsHolder {
    /**
     * Each field is written only by its own create and release methods and is read only by its own
     * get method, so the features never affect one another.
     */
    private var loginSubcomponent: FeatureComponent? = null
    private var vodSubcomponent: FeatureComponent? = null
    private var errorSubComponent: FeatureComponent? = null
    private var mainSubComponent: FeatureComponent? = null
    private var tvSubComponent: FeatureComponent? = null
    private var epgSubComponent: FeatureComponent? = null
    private var catchupSubComponent: FeatureComponent? = null
    private var settingsSubComponent: FeatureComponent? = null
    private var appsSubComponent: FeatureComponent? = null
    /**
     * Main frame and picture-in-picture keep their specific types rather than FeatureComponent, so
     * their getters can return MainFrameSubComponent and PipSubComponent without a cast.
     */
    private var mainFrameSubComponent: MainFrameSubComponent? = null
    private var pipSubComponent: PipSubComponent? = null
    private var mediaSubComponent: FeatureComponent? = null
    private var myListSubComponent: FeatureComponent? = null
    private var liveEventsSubComponent: FeatureComponent? = null
    private var baseSubComponent: FeatureComponent? = null

    /**
     * The !! relies on createLoginComponent having just assigned the field when it was null. On a
     * second call the cached instance is returned, so callers share it until a release.
     */
    override fun getLoginComponent(): FeatureComponent {
        if (loginSubcomponent == null) createLoginComponent()
        return loginSubcomponent!!
    }

    /**
     * Calling create while an instance already exists replaces it. Callers still holding the old
     * reference keep using the old instance, and only later get calls see the new one.
     */
    override fun createLoginComponent() {
        loginSubcomponent = applicationComponent.provideLoginComponent()
    }

    /**
     * Release only drops the reference. Anything kept inside the old instance is not carried over
     * to the one the next get creates.
     */
    override fun releaseLoginComponent() {
        loginSubcomponent = null
    }

    /**
     * Same lazy pattern as login: a null field triggers createVodComponent, and the returned
     * instance is reused until releaseVodComponent.
     */
    override fun getVodComponent(): FeatureComponent {
        if (vodSubcomponent == null) createVodComponent()
        return vodSubcomponent!!
    }

    override fun createVodComponent() {
        vodSubcomponent = applicationComponent.provideVodComponent()
    }

    override fun releaseVodComponent() {
        vodSubcomponent = null
    }

    override fun getErrorComponent(): FeatureComponent {
        if (errorSubComponent == null) createErrorComponent()
        return errorSubComponent!!
    }

    override fun createErrorComponent() {
        errorSubComponent = applicationComponent.provideErrorComponent()
    }

    override fun releaseErrorComponent() {
        errorSubComponent = null
    }

    override fun getMainComponent(): FeatureComponent {
        if (mainSubComponent == null) createMainComponent()
        return mainSubComponent!!
    }

    override fun createMainComponent() {
        mainSubComponent = applicationComponent.provideMainComponent()
    }

    override fun releaseMainComponent() {
        mainSubComponent = null
    }


    override fun getTvComponent(): FeatureComponent {
        if (tvSubComponent == null) createTvComponent()
        return tvSubComponent!!
    }

    override fun createTvComponent() {
        tvSubComponent = applicationComponent.provideTvComponent()
    }

    override fun releaseTvComponent() {
        tvSubComponent = null
    }

    override fun getEpgComponent(): FeatureComponent {
        if (epgSubComponent == null) createEpgComponent()
        return epgSubComponent!!
    }

    override fun createEpgComponent() {
        epgSubComponent = applicationComponent.provideEpgComponent()
    }

    override fun releaseEpgComponent() {
        epgSubComponent = null
    }

    override fun getCatchupComponent(): FeatureComponent {
        if (catchupSubComponent == null) createCatchupComponent()
        return catchupSubComponent!!
    }

    override fun createCatchupComponent() {
        catchupSubComponent = applicationComponent.provideCatchupComponent()
    }

    override fun releaseCatchupComponent() {
        catchupSubComponent = null
    }

    override fun getSettingsComponent(): FeatureComponent {
        if (settingsSubComponent == null) createSettingsComponent()
        return settingsSubComponent!!
    }

    override fun createSettingsComponent() {
        settingsSubComponent = applicationComponent.provideSettingsComponent()
    }

    override fun releaseSettingsComponent() {
        settingsSubComponent = null
    }

    override fun getAppsComponent(): FeatureComponent {
        if (appsSubComponent == null) createAppsComponent()
        return appsSubComponent!!
    }

    override fun createAppsComponent() {
        appsSubComponent = applicationComponent.provideAppsComponent()
    }

    override fun releaseAppsComponent() {
        appsSubComponent = null
    }

    /**
     * The main-frame and picture-in-picture methods are named in the plural but still hold a
     * single instance each, with the same null-check, create and release behaviour as the feature
     * getters.
     */
    override fun getMainFrameComponents(): MainFrameSubComponent {
        if (mainFrameSubComponent == null) createMainFrameComponents()
        return mainFrameSubComponent!!
    }

    override fun getPipComponents(): PipSubComponent {
        if (pipSubComponent == null) createPipComponents()
        return pipSubComponent!!
    }


    override fun createMainFrameComponents() {
        mainFrameSubComponent = applicationComponent.provideMainFrameComponent()
    }

    override fun createPipComponents() {
        pipSubComponent = applicationComponent.providePipComponent()
    }

    /**
     * Picture-in-picture and main frame are released independently, so clearing one leaves the
     * other cached.
     */
    override fun releasePipComponents() {
        pipSubComponent = null
    }

    override fun releaseMainFrameComponents() {
        mainFrameSubComponent = null
    }

    override fun getMediaComponent(): FeatureComponent {
        if (mediaSubComponent == null) createMediaComponent()
        return mediaSubComponent!!
    }

    override fun createMediaComponent() {
        mediaSubComponent = applicationComponent.provideMediaComponent()
    }

    override fun releaseMediaComponent() {
        mediaSubComponent = null
    }

    /**
     * The my-list, live-events and base methods are listed in create, release, get order, but they
     * behave exactly like the other features.
     */
    override fun createMyListComponent() {
        myListSubComponent = applicationComponent.provideMyListComponent()
    }

    override fun releaseMyListComponent() {
        myListSubComponent = null
    }

    override fun getMyListComponent(): FeatureComponent {
        if (myListSubComponent == null) createMyListComponent()
        return myListSubComponent!!
    }

    override fun createLiveEventsComponent() {
        liveEventsSubComponent = applicationComponent.provideLiveEventsComponent()
    }

    override fun releaseLiveEventsComponent() {
        liveEventsSubComponent = null
    }

    override fun getLiveEventsComponent(): FeatureComponent {
        if (liveEventsSubComponent == null) createLiveEventsComponent()
        return liveEventsSubComponent!!
    }

    override fun createBaseComponent() {
        baseSubComponent = applicationComponent.provideBaseComponent()
    }

    override fun releaseBaseComponent() {
        baseSubComponent = null
    }

    /**
     * Returns the cached base instance, or builds one first if the field is null, for example
     * after releaseBaseComponent.
     */
    override fun getBaseComponent(): FeatureComponent {
        if (baseSubComponent == null) createBaseComponent()
        return baseSubComponent!!
    }

}
