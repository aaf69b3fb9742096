/*
 * Marker interface with no members, handed out by PipSubComponent.providePipComponent.
 */
package com.tordanor.android.base_ui.di.pip

interface PipSingleSubComponent
