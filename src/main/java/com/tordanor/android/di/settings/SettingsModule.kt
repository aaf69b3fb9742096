/*
 * Builds one scoped SettingsUseCase, registers it in MasterBrain's section map under SETTINGS, and
 * adds the phone settings view model to the view-model factory's map.
 */
package com.tordanor.android.di.settings

import androidx.lifecycle.ViewModel
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.android.data_db.shared_preferences.TordanorSharedPreferences
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.di.NavigationItemKey
import com.tordanor.android.di.TordanorApplication
import com.tordanor.android.repository.SettingsRepositoryImpl
import com.tordanor.android.settings_core.SettingsUseCase
import com.tordanor.android.settings_ui.presentation.mobile.MobileSettingsViewModel
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap

/**
 * Settings' use case over its repository, one for the app, so that MasterBrain's clearing reaches the use case the
 * settings screen shows; and the settings screen's view model for the view-model factory.
 */
@Module
class SettingsModule {
    /**
     * SettingsRepositoryImpl is built here rather than bound, so it cannot be injected anywhere
     * else; because the use case is created once, there is only ever one repository, sharing the
     * app's preferences and ApiClient.
     */
    @Provides
    @TordanorApplication
    fun provideSettingsUseCase(
        preferences: TordanorSharedPreferences,
        apiClient: ApiClient,
        systemProvider: SystemProvider,
        masterBrain: MasterBrain,
    ): SettingsUseCase = SettingsUseCase(SettingsRepositoryImpl(preferences, apiClient), systemProvider, masterBrain)

    /**
     * The map entry is the same scoped object the settings screen gets, so MasterBrain's clearing
     * acts on it.
     */
    @Provides
    @IntoMap
    @NavigationItemKey(NavigationItems.SETTINGS)
    fun provideSettingsBrainUseCase(useCase: SettingsUseCase): BaseUseCase = useCase

    /**
     * Keyed by class, so the view-model factory finds it when the settings screen asks for
     * MobileSettingsViewModel.
     */
    @Provides
    @IntoMap
    @ViewModelKey(MobileSettingsViewModel::class)
    fun provideMobileSettingsViewModel(viewModel: MobileSettingsViewModel): ViewModel = viewModel
}
