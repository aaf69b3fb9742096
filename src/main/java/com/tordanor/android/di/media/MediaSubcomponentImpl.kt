package com.tordanor.android.di.media

import com.tordanor.android.base_ui.di.FeatureComponent
import com.tordanor.media_ui.presenter.di.MediaSubcomponent

import dagger.Subcomponent

/**
 * The media screens' subcomponent of the app's graph; the components holder keeps it as a FeatureComponent
 * and the media fragments reach their own subcomponents through it.
 */
@Subcomponent
interface MediaSubcomponentImpl : MediaSubcomponent, FeatureComponent
