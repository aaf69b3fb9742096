/*
 * Renders the submit button's label as centered text from a string resource, in the shared
 * subtitle1 typography. It is meant for a button's row content.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

@Composable
fun RowScope.MobileLoginSubmitButtonLabel() {
    Text(
        text = stringResource(R.string.submit_btn),
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.subtitle1
    )
}
