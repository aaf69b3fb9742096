/*
 * Supplies the inner row of a back button: a back-arrow icon followed by start-aligned, padded
 * text from a string resource. Both take their size, tint and padding from the shared
 * ComposeStyling values.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIos
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.login_ui.R

@Composable
fun RowScope.MobileLoginBackButtonContent() {
    // With a null content description, accessibility services skip the icon, so the text beside it
    // labels the button.
    Icon(
        imageVector = Icons.Default.ArrowBackIos,
        contentDescription = null,
        modifier = Modifier.size(ButtonDefaults.IconSize),
        tint = ComposeStyling.appColors.onSecondary
    )
    MobileLoginStyledText(
        textId = R.string.back_button,
        modifier = Modifier.padding(ComposeStyling.dimens.value10dp),
        textAlign = TextAlign.Start
    )
}
