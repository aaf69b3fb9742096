package com.tordanor.media_ui.presenter.di

import com.tordanor.media_ui.presentation.mobile.di.MobileMediaFragmentSubcomponent
import com.tordanor.media_ui.presentation.stb.di.StbMediaFragmentSubcomponent

/**
 * The media screens' part of the graph, as the app's components holder hands it out: one subcomponent for
 * each media fragment.
 */
interface MediaSubcomponent {
    fun provideMobileComponent(): MobileMediaFragmentSubcomponent

    fun provideStbComponent(): StbMediaFragmentSubcomponent
}
