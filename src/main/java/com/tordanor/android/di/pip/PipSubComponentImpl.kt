/*
 * Declares a Dagger subcomponent under PipScope with no modules of its own, so it only uses
 * bindings from its parent graph.
 */
package com.tordanor.android.di.pip

import com.tordanor.android.base_ui.di.pip.PipScope
import com.tordanor.android.base_ui.di.pip.PipSubComponent
import com.tordanor.android.ui_mobile.di.pip.MobilePipSubComponent

import dagger.Subcomponent

@PipScope
@Subcomponent(
    modules = [
    ]
)
internal interface PipSubComponentImpl : PipSubComponent {
    /**
     * Narrows the inherited return type, so Dagger has to supply a MobilePipSubComponent here.
     */
    override fun providePipComponent(): MobilePipSubComponent
}
