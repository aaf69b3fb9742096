/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

internal object EmptyAction: Function0<Unit>{
    override fun invoke() {

    }
}
