/*
 * Builds the login screen's constraint set by creating references for four layout ids and giving
 * each reference its constraint block. The id strings must match the layoutId set on the
 * composables, or the constraints are not applied.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.constraintlayout.compose.ConstraintSetScope

object MobileLoginConstraintSet : (ConstraintSetScope) -> Unit {
    override fun invoke(scope: ConstraintSetScope) {
        val progress = scope.createRefFor("progress")
        val mainContent = scope.createRefFor("mainContent")
        val backButton = scope.createRefFor("backButton")
        val facebookButton = scope.createRefFor("facebookButton")

        scope.constrain(progress, ProgressConstraints)
        scope.constrain(backButton, BackButtonConstraints)
        scope.constrain(facebookButton, BottomEndConstraints)
        // Main content gets the back button's reference so that its bottom can sit above that
        // button.
        scope.constrain(mainContent, MainContentConstraints(backButton = backButton))
    }
}
