/*
 * Adds the Cast remote-media callback and the session-listener properties that implementers must
 * provide.
 */
package com.tordanor.android.base_ui.common

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

interface MediaOutSideEventManager : OutSideEventManager {
    var castRemoteMediaClientStatusCallback: RemoteMediaClient.Callback
    var castSessionManagerListener: SessionManagerListener<CastSession>

    /**
     * This override and onLeaveFragment only call super, so their behaviour matches the
     * OutSideEventManager defaults.
     */
    override fun onBackForPip() {
        super.onBackForPip()
    }

    override fun onLeaveFragment() {
        super.onLeaveFragment()
    }
}
