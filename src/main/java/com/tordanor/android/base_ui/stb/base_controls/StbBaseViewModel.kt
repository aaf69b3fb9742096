package com.tordanor.android.base_ui.stb.base_controls

import androidx.lifecycle.ViewModel
import com.tordanor.android.base_core.domain.Action

/**
 * Base of the STB screens' view models: a screen hands every user action to onAction.
 */
abstract class StbBaseViewModel : ViewModel() {
    abstract fun onAction(action: Action)
}
