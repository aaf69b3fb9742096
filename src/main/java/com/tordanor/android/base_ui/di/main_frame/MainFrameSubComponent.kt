package com.tordanor.android.base_ui.di.main_frame

/**
 * AppComponentsHolder returns this from getMainFrameComponents; the host activity casts what
 * provideMobileComponent gives to its own subcomponent and injects itself.
 */
interface MainFrameSubComponent {
    fun provideMobileComponent(): MainFrameSingleSubComponent
}
