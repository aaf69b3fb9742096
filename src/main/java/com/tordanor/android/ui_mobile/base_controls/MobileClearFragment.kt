package com.tordanor.android.ui_mobile.base_controls

import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseFragment
import com.tordanor.android.ui_mobile.di.MobileMainFrameSubComponent

/**
 * The empty screen of the phone host (NavigationItems.CORE): the graph's start destination, shown while no
 * section's screen is.
 */
class MobileClearFragment : MobileBaseFragment() {
    override fun injectComponents() {
        ((requireActivity().application as AppTordanor).subComponents.getMainFrameComponents().provideMobileComponent()
            as MobileMainFrameSubComponent).inject(this)
    }
}
