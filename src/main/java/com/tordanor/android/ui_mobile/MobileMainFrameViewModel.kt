/*
 * A view model for the mobile main frame that forwards actions, app-state subscription, channel
 * checks, announcement requests and picture-in-picture flags to an injected MainFramePresenter.
 * State lives in the presenter, not here.
 */
package com.tordanor.android.ui_mobile

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainValue
import com.tordanor.android.base_ui.main_frame.MainFramePresenter
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharedFlow

class MobileMainFrameViewModel @Inject constructor(private val mainFramePresenter: MainFramePresenter) : MobileBaseViewModel() {

    override fun setStubStrategy() {
    }

    override fun setDefaultStrategy() {
    }

    override fun onAction(action: Action) {
        mainFramePresenter.onAction(action)
    }

    /**
     * Hands back the presenter's shared flow unchanged, so collectors observe MainFrameDomainValue
     * updates emitted by the presenter.
     */
    fun linkAppState(): SharedFlow<MainFrameDomainValue> {
        return mainFramePresenter.linkAppState()
    }

    fun isTvChannelsRepositoryEmpty(): Boolean {
        return mainFramePresenter.isTvChannelRepositoryEmpty()
    }

    /**
     * Returns Unit; any announcement results reach the UI through other channels.
     */
    fun getAnnouncements() {
        return mainFramePresenter.getAnnouncements()
    }

    /**
     * Passes the picture-in-picture flag straight to the presenter without storing it here.
     */
    fun setOutsidePip(isPip: Boolean) {
        mainFramePresenter.setOutsidePip(isPip)
    }

    fun setPipActivityIsRunning(isRunning: Boolean) {
        mainFramePresenter.setPipActivityIsRunning(isRunning)
    }
}
