package com.tordanor.android.apps

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_ui.stb.base_controls.StbBaseViewModel
import javax.inject.Inject

/**
 * The apps screen's view model. The screen reads the installed apps itself and sends no action.
 */
class StbAppsViewModel @Inject constructor() : StbBaseViewModel() {
    override fun onAction(action: Action) {
    }
}
