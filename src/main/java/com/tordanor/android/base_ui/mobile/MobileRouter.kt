/*
 * Contract for the mobile host that fragments reach by casting their Context. It shows or hides
 * the navigation menu and logo, reports layout and navigation state, supplies chat and cast
 * objects, and can end the Pip activity.
 */
package com.tordanor.android.base_ui.mobile

import android.content.Context
import android.view.View

import com.google.android.gms.cast.framework.CastSession
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_ui.common.OutSideEventManager

import kotlinx.coroutines.CoroutineScope

interface MobileRouter {

    fun hideNavigationMenu()

    fun showNavigationMenu()

    fun hideAppLogo()

    fun showAppLogo()

    fun getLogoLocation(isStablePosition: Boolean): IntArray

    /**
     * Nullable return, so callers must handle a host that offers no chat view.
     */
    fun getChatView(context: Context, onClickListener: View.OnClickListener, scope: CoroutineScope): MobileChatProvider?

    fun setOutSideEventListener(outSideEventManager: OutSideEventManager?)

    /**
     * Nullable return, so callers must cope with having no cast session.
     */
    fun getRemoteSession(): CastSession?

    fun killPipActivity()

    fun isFullScreen(): Boolean

    /**
     * May return null, so callers cannot assume a navigation item is selected.
     */
    fun getCurrentNavItem(): NavigationItems?

    fun getBottomBarHeight(): Int?

}
