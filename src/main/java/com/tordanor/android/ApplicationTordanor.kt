/*
 * Sets up process-wide state in onCreate in a fixed order: build the component, inject this
 * object, wrap the component for screens, then copy the injected objects into static holders.
 * StartActivity reaches the component through applicationComponent. AppConfig members that read
 * systemProvider throw until the copy is done.
 */
package com.tordanor.android

import android.app.Application
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.main_frame.MainFrameRepository
import com.tordanor.android.base_core.domain.main_frame.StatisticEngine
import com.tordanor.android.base_ui.di.AppComponentsHolder
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.di.ApplicationComponentImpl
import com.tordanor.android.di.DaggerApplicationComponentImpl
import com.tordanor.android.di.DbModule
import javax.inject.Inject

/**
 * Builds the Dagger graph and hands it to the screens through subComponents; gives the app's config its system
 * provider and preferences, and the statistics their repository.
 */
class ApplicationTordanor : Application(), AppTordanor {
    /**
     * Internal so that StartActivity can inject itself from it; it is set only in onCreate.
     */
    internal lateinit var applicationComponent: ApplicationComponentImpl

    override lateinit var subComponents: AppComponentsHolder

    @Inject
    lateinit var systemProvider: SystemProvider

    @Inject
    lateinit var preferences: TordanorSharedPreferences

    @Inject
    lateinit var mainFrameRepository: MainFrameRepository

    override fun onCreate() {
        super.onCreate()
        applicationComponent = DaggerApplicationComponentImpl.builder().applicationContext(this).addDbModule(DbModule(this)).build()
        // Must come before the lines below, which read the injected lateinit fields; reading them
        // earlier throws.
        applicationComponent.inject(this)
        subComponents = ApplicationComponentsHolder(applicationComponent)
        // AppConfig.systemProvider is lateinit, so isTvBox and serial work only after this line;
        // StartActivity reads isTvBox.
        AppConfigProvider.config.systemProvider = systemProvider
        AppConfigProvider.config.preferences = preferences
        StatisticEngine.setRepository(mainFrameRepository)
    }

    /**
     * Valid only after onCreate has injected systemProvider.
     */
    override fun getAppSystemProvider(): SystemProvider = systemProvider
}
