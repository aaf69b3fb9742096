package com.tordanor.android.di.apps

import com.tordanor.android.apps.di.AppsSubComponent
import com.tordanor.android.apps.di.StbAppsFragmentSubComponent
import dagger.Subcomponent

/**
 * Hands the STB apps screen its subcomponent.
 */
@Subcomponent
interface AppsSubComponentImpl : AppsSubComponent {
    override fun provideStbComponent(): StbAppsFragmentSubComponent
}
