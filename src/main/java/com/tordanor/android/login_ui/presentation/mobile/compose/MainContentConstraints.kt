/*
 * Stretches the main content across the parent's full width, from the parent's top down to just
 * above the back button, with a gap of value15dp between them.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling

class MainContentConstraints(private val backButton: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        // Anchoring the bottom to the back button's top, not the parent's bottom, keeps the
        // content from overlapping the button.
        scope.bottom.linkTo(
            backButton.top,
            margin = ComposeStyling.dimens.value15dp,
        )
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        // fillToConstraints makes the size follow the links above; without it the composable would
        // wrap its content and sit centred between its anchors.
        scope.width = androidx.constraintlayout.compose.Dimension.fillToConstraints
        scope.height = androidx.constraintlayout.compose.Dimension.fillToConstraints
    }
}
