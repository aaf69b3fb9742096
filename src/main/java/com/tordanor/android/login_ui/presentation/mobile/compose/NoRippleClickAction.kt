/*
 * Wraps a click callback and forwards each call once to the given onClick.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

class NoRippleClickAction(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClick()
    }
}
