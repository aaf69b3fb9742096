/*
 * Declares the root Dagger component, whose generated implementation merges the listed modules
 * into one object graph that also holds the application Context bound through the builder. The
 * application object and the start activity receive their injected members from this graph. Each
 * provide method opens a child subcomponent that can use every binding of this graph. An instance
 * can only be made through the nested Builder, by setting the Context and any module instances
 * before calling build().
 */
package com.tordanor.android.di

import android.content.Context

import com.tordanor.android.ApplicationTordanor
import com.tordanor.android.StartActivity
import com.tordanor.android.base_ui.di.ApplicationComponent
import com.tordanor.android.di.apps.AppsSubComponentImpl
import com.tordanor.android.di.base.BaseModule
import com.tordanor.android.di.base.BaseSubComponentImpl
import com.tordanor.android.di.catchup.CatchupModule
import com.tordanor.android.di.catchup.CatchupSubComponentImpl
import com.tordanor.android.di.epg.EpgModule
import com.tordanor.android.di.epg.EpgSubComponentImpl
import com.tordanor.android.di.error.ErrorSubComponentImpl
import com.tordanor.android.di.live_events.LiveEventsModule
import com.tordanor.android.di.live_events.LiveEventsSubComponentImpl
import com.tordanor.android.di.login.LoginModule
import com.tordanor.android.di.login.LoginSubcomponentImpl
import com.tordanor.android.di.main.MainModule
import com.tordanor.android.di.main.MainSubComponentImpl
import com.tordanor.android.di.mainFrame.MainFrameModule
import com.tordanor.android.di.mainFrame.MainFrameSubComponentImpl
import com.tordanor.android.di.media.MediaModule
import com.tordanor.android.di.media.MediaSubcomponentImpl
import com.tordanor.android.di.my_list.MyListModule
import com.tordanor.android.di.my_list.MyListSubComponentImpl
import com.tordanor.android.di.pip.PipModule
import com.tordanor.android.di.pip.PipSubComponentImpl
import com.tordanor.android.di.settings.SettingsModule
import com.tordanor.android.di.settings.SettingsSubComponentImpl
import com.tordanor.android.di.tv.TvModule
import com.tordanor.android.di.tv.TvSubComponentImpl
import com.tordanor.android.di.vod.VodModule
import com.tordanor.android.di.vod.VodSubcomponentImpl

import dagger.BindsInstance
import dagger.Component

/**
 * A module listed here but without a builder setter, such as MediaModule or PipModule, must be one
 * Dagger can create or use without an instance. Modules that have setters can be passed in by the
 * caller.
 */
@TordanorApplication
@Component(
    modules = [
        MediaModule::class,
        RepositoryModule::class,
        SystemModule::class,
        ErrorModule::class,
        DbModule::class,
        TimerModule::class,
        VodModule::class,
        TvModule::class,
        EpgModule::class,
        CatchupModule::class,
        AnnouncementsModule::class,
        LoginModule::class,
        DictionaryModule::class,
        MainModule::class,
        MainFrameModule::class,
        PipModule::class,
        PushModule::class,
        MarlinModule::class,
        FingerPrintModule::class,
        UdpModule::class,
        SettingsModule::class,
        MyListModule::class,
        LiveEventsModule::class,
        BaseModule::class
    ]
)
internal interface ApplicationComponentImpl : ApplicationComponent {

    fun inject(application: ApplicationTordanor)

    /**
     * Same members injection for the start activity, which has to be called on each activity
     * instance before its injected fields are read.
     */
    fun inject(activity: StartActivity)

    /**
     * Each call to one of these subcomponent methods builds a new child instance, so objects
     * scoped to that child live only as long as the caller keeps the returned instance.
     */
    fun provideAppsComponent(): AppsSubComponentImpl

    fun provideBaseComponent(): BaseSubComponentImpl

    fun provideCatchupComponent(): CatchupSubComponentImpl

    fun provideEpgComponent(): EpgSubComponentImpl

    fun provideErrorComponent(): ErrorSubComponentImpl

    fun provideLiveEventsComponent(): LiveEventsSubComponentImpl

    fun provideLoginComponent(): LoginSubcomponentImpl

    fun provideMainComponent(): MainSubComponentImpl

    fun provideMainFrameComponent(): MainFrameSubComponentImpl

    fun provideMediaComponent(): MediaSubcomponentImpl

    fun provideMyListComponent(): MyListSubComponentImpl

    fun providePipComponent(): PipSubComponentImpl

    fun provideSettingsComponent(): SettingsSubComponentImpl

    fun provideTvComponent(): TvSubComponentImpl

    fun provideVodComponent(): VodSubcomponentImpl


    /**
     * Dagger generates this builder; if a module setter is never called, build() creates that
     * module itself when it can and otherwise throws IllegalStateException.
     */
    @Component.Builder
    interface Builder {

        /**
         * Adds the given Context to the graph as a binding, so any module can request a Context
         * without providing one; build() fails if this was not set.
         */
        @BindsInstance
        fun applicationContext(applicationContext: Context): Builder

        fun addRepositoryModule(repositoryModule: RepositoryModule): Builder

        fun addSystemModule(systemModule: SystemModule): Builder

        fun addErrorModule(errorModule: ErrorModule): Builder

        fun addDbModule(dbModule: DbModule): Builder

        /**
         * Setter names do not always match their module types: addGlobalTimer takes TimerModule
         * and addMerlinModule takes MarlinModule.
         */
        fun addGlobalTimer(timerModule: TimerModule): Builder

        fun addAnnouncementModule(announcementsModule: AnnouncementsModule): Builder

        fun addDictionaryModule(dictionaryModule: DictionaryModule): Builder

        fun addPushModule(pushModule: PushModule): Builder

        fun addMerlinModule(marlinModule: MarlinModule): Builder

        fun addFingerPrintModule(fingerPrintModule: FingerPrintModule): Builder

        fun addUdpModule(udpModule: UdpModule): Builder

        /**
         * Returns the finished component after checking that every required input has been
         * supplied.
         */
        fun build(): ApplicationComponentImpl
    }
}
