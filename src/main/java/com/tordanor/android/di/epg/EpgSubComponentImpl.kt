package com.tordanor.android.di.epg

import com.tordanor.android.base_ui.di.FeatureComponent
import dagger.Subcomponent

/**
 * No screen of this section is in the app yet, so nothing is injected from here.
 */
@Subcomponent
interface EpgSubComponentImpl : FeatureComponent
