/*
 * Gives access to one PipSingleSubComponent; AppComponentsHolder.getPipComponents returns this
 * type.
 */
package com.tordanor.android.base_ui.di.pip

interface PipSubComponent {
    fun providePipComponent(): PipSingleSubComponent
}
