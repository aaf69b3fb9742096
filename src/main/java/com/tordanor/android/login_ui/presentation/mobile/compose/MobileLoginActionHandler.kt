/*
 * Wraps the view model's action entry point as a function value, so composables can forward each
 * Action to onAction.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

class MobileLoginActionHandler(private val viewModel: MobileLoginViewModel) : (Action) -> Unit {
    override fun invoke(action: Action) {
        viewModel.onAction(action)
    }
}
