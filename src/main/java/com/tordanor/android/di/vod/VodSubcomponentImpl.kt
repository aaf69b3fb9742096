package com.tordanor.android.di.vod

import com.tordanor.android.base_ui.di.FeatureComponent
import dagger.Subcomponent

/**
 * The section's screens inject nothing from it yet; its use case and presenters are bound at the application level.
 */
@Subcomponent
interface VodSubcomponentImpl : FeatureComponent
