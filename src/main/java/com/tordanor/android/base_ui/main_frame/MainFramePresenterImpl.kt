/*
 * Implements MainFramePresenter by passing each call unchanged to the injected MainFrameUseCase.
 * The presenter keeps no state of its own, so all results and side effects come from the use case.
 */
package com.tordanor.android.base_ui.main_frame

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainModel
import com.tordanor.android.base_core.domain.main_frame.MainFrameDomainValue
import com.tordanor.android.base_core.domain.main_frame.MainFrameUseCase

import javax.inject.Inject

import kotlinx.coroutines.flow.SharedFlow

class MainFramePresenterImpl @Inject constructor(private val mainFrameUseCase: MainFrameUseCase) : MainFramePresenter {

    override fun onAction(action: Action) {
        mainFrameUseCase.onAction(action)
    }

    /**
     * The name differs from the call it delegates to: linkAppState returns whatever
     * getMainFrameEvent returns.
     */
    override fun linkAppState(): SharedFlow<MainFrameDomainValue> {
        return mainFrameUseCase.getMainFrameEvent()
    }

    override fun getMainFrameModel(): MainFrameDomainModel {
        return mainFrameUseCase.getMainFrameModel()
    }

    /**
     * Nothing is cached here, so each call asks the use case again.
     */
    override fun isTvChannelRepositoryEmpty(): Boolean {
        return mainFrameUseCase.isTvChannelRepositoryEmpty()
    }

    override fun getAnnouncements() {
        mainFrameUseCase.getAnnouncements()
    }

    /**
     * The flag is passed through as isPip without conversion.
     */
    override fun setOutsidePip(isPip: Boolean) {
        mainFrameUseCase.setOutsidePip(isPip)
    }

    override fun setPipActivityIsRunning(isRunning: Boolean) {
        mainFrameUseCase.setPipActivityIsRunning(isRunning)
    }

}
