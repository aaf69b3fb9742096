package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Links the element to all four parent edges, which centres it in the parent.
 */
object ProgressConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
    }
}
