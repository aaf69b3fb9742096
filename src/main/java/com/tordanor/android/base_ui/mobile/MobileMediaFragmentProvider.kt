package com.tordanor.android.base_ui.mobile

import androidx.fragment.app.FragmentManager

import com.tordanor.android.base_ui.MediaFragment

/**
 * The hosting activity implements this; MobileBaseMvvmFragment reaches it by casting its activity.
 */
interface MobileMediaFragmentProvider {
    fun provideMediaFragment(): MediaFragment

    fun provideFragmentManager(): FragmentManager
}
