package com.tordanor.android.base_ui.di.main_frame

/**
 * Marker type with no members, handed out by provideMobileComponent.
 */
interface MainFrameSingleSubComponent
