package com.tordanor.android.base_ui.di

/**
 * Marker type of a feature's subcomponent as AppComponentsHolder hands it out; callers cast it to the
 * feature's own subcomponent interface.
 */
interface FeatureComponent
