/*
 * Contract for a main-frame presenter: it observes app state as a SharedFlow, reads the frame
 * model, reports Pip flags, loads announcements and forwards actions.
 */
package com.tordanor.android.base_ui.main_frame

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainModel
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainValue

import kotlinx.coroutines.flow.SharedFlow

interface MainFramePresenter {

    fun linkAppState(): SharedFlow<MainFrameDomainValue>

    fun isTvChannelRepositoryEmpty(): Boolean

    fun getMainFrameModel(): MainFrameDomainModel

    fun setPipActivityIsRunning(isRunning: Boolean)

    fun setOutsidePip(isPip: Boolean)

    /**
     * Returns nothing, so announcements cannot reach the caller through its return value.
     */
    fun getAnnouncements()

    fun onAction(action: Action)

}
