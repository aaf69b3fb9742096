/*
 * Passes every Action it receives, unchanged, to the MobileLoginViewModel's onAction, as a
 * one-argument callback.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.login_ui.presentation.mobile.MobileLoginViewModel

internal class ScreenActionForwarder(private val viewModel: MobileLoginViewModel) : Function1<Action, Unit> {
    override fun invoke(action: Action) {
        viewModel.onAction(action)
    }
}
