package com.tordanor.android.ui_mobile.di

import androidx.lifecycle.ViewModel
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.android.ui_mobile.MobileMainFrameViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class MobileMainFrameViewModelModule {

    /**
     * Adds MobileMainFrameViewModel under its class key, for the host activities' view-model factory.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MobileMainFrameViewModel::class)
    abstract fun getMainFrameViewModel(viewModel: MobileMainFrameViewModel): ViewModel
}
