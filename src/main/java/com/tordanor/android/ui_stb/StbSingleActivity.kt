package com.tordanor.android.ui_stb

import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.FragmentActivity

import com.tordanor.android.apps.StbAppsFragment
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.stb.StbRouter

/**
 * The TV-box host: it shows the installed-apps screen and hands each key press to the screen's outside-event
 * listener. It has no navigation bar to show.
 */
class StbSingleActivity : FragmentActivity(), StbRouter {
    private var listener: OutSideEventManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, StbAppsFragment()).commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        listener?.onKeyEvent(event, keyCode)
        return super.onKeyDown(keyCode, event)
    }

    override fun showNavigationBar() = Unit

    override fun getOutSideEventListener(): OutSideEventManager? = listener

    override fun setOutSideEventListener(outSideEventManager: OutSideEventManager?) {
        listener = outSideEventManager
    }

    override fun getCurrentNavItem(): NavigationItems? = listener?.getCurrentNavItemFromFragment()
}
