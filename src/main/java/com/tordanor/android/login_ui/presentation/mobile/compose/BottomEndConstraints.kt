/*
 * Pins a composable to its parent's bottom-end corner and leaves its width and height at their
 * defaults.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.constraintlayout.compose.ConstrainScope

object BottomEndConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
        scope.end.linkTo(scope.parent.end)
    }
}
