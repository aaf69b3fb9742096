/*
 * Contributes the picture-in-picture view model to Dagger's class-keyed view-model map.
 */
package com.tordanor.android.ui_mobile.di.pip

import androidx.lifecycle.ViewModel
import com.tordanor.android.base_ui.viewmodelfactory.ViewModelKey
import com.tordanor.android.ui_mobile.pip.MobilePipViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class MobilePipViewModelModule {

    @Binds
    @IntoMap
    @ViewModelKey(MobilePipViewModel::class)
    abstract fun getPipViewModel(viewModel: MobilePipViewModel): ViewModel
}
