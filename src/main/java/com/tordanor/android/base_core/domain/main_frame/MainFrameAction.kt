/*
 * Closed set of main-frame actions. Only cold navigation carries data: the target item, and
 * whether navigation starts visible, which is true unless given.
 */
package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.BaseAction
import com.tordanor.android.base_core.domain.NavigationItems

sealed class MainFrameAction : BaseAction() {
    data class ColdNavigationAction(
        val navigationItems: NavigationItems,
        val isNavVisibleByDefault: Boolean = true,
    ) : MainFrameAction()

    object BackAction : MainFrameAction()
    object PreStartAction : MainFrameAction()
    object StartAction : MainFrameAction()
    object RetrieveInitialLogicAction : MainFrameAction()
    object StartDefaultChannelAction : MainFrameAction()
}
