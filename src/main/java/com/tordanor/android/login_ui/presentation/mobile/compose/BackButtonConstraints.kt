package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Pins the back button to the parent's bottom-start corner; MainContentConstraints ends the
 * content above it.
 */
object BackButtonConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(scope.parent.start)
    }
}
