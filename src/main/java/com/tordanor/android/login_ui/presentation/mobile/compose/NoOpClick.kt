/*
 * A click callback that does nothing, for places that need a handler but should ignore taps.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

object NoOpClick : () -> Unit {
    override fun invoke() {
    }
}
