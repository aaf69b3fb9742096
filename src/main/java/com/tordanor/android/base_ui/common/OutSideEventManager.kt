/*
 * Lists hooks a host forwards to its current screen, such as back presses, activity results, key
 * events, picture-in-picture and navigation-menu changes, and IME insets. Every hook has a default
 * except getCurrentNavItemFromFragment.
 */
package com.tordanor.android.base_ui.common

import android.content.Intent
import android.view.KeyEvent
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.qa.SPlog

interface OutSideEventManager {
    /**
     * Defaults to false, so implementers must override it to report a different result.
     */
    fun onBackPressed(): Boolean = false
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    fun onKeyEvent(event: KeyEvent, keyCode: Int) {}
    fun onBackForPip() {}
    fun onLeaveFragment() {
        // Both logging defaults use the tag "OutSide".
        SPlog.d("OutSide", "onLeaveFragment")
    }

    fun onInFeatureStopLogic() {
        SPlog.d("OutSide", "onInFeatureStopLogic")
    }

    fun onRestored() {}
    fun onNavigationMenuShow() {}
    fun onNavigationMenuIsHided() {}
    fun onOutsideLogoChanged() {}
    fun changeInsets(imeHeight: Int, rootHeight: Int, isImeVisible: Boolean) {}

    /**
     * This is the only abstract member.
     */
    fun getCurrentNavItemFromFragment(): NavigationItems?
}
