/*
 * Declares a composable screen function that emits no UI when called.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.runtime.Composable

@Composable
fun MobileInitPhoneLoginScreen() {
}
