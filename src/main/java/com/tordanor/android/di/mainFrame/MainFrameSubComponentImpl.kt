package com.tordanor.android.di.mainFrame

import com.tordanor.android.base_ui.di.main_frame.MainFrameSubComponent
import com.tordanor.android.ui_mobile.di.MobileMainFrameSubComponent
import com.tordanor.android.ui_stb.StbSingleActivity
import dagger.Subcomponent

/**
 * Hands the phone host activities and MobileClearFragment their subcomponent, and gives the TV-box host the main
 * frame's presenter.
 */
@Subcomponent
interface MainFrameSubComponentImpl : MainFrameSubComponent {
    override fun provideMobileComponent(): MobileMainFrameSubComponent

    fun inject(host: StbSingleActivity)
}
