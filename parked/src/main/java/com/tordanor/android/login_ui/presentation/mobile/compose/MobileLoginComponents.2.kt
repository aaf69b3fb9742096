package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling

// Full-width solid button of the mobile login screen with a centered label.
@Composable
fun MobileLoginSolidButtonStyledComponent(
    onClick: () -> Unit,
    textId: Int,
    layoutID: String = "",
    solidColor: Color = ComposeStyling.appColors.primary,
    disabledColor: Color = ComposeStyling.appColors.onSecondary,
    contentColor: Color = ComposeStyling.appColors.textInButtonsInactive,
    isEnabled: Boolean = true,
    disabledContentColor: Color = ComposeStyling.appColors.textInButtonsInactive,
    modifier: Modifier = Modifier.padding(horizontal = ComposeStyling.dimens.value11dp)
        .fillMaxWidth()
        .height(ComposeStyling.dimens.value48dp)
        .layoutId(layoutID)
) {
    // layoutID takes effect only through the default modifier. A caller passing its own modifier
    // must add layoutId itself, along with the padding, width and height. When isEnabled is false,
    // the disabled colors apply and onClick is not called.
    Button(
        onClick = { onClick() },
        modifier = modifier,
        enabled = isEnabled,
        elevation = ButtonDefaults.elevation(ComposeStyling.dimens.value5dp),
        shape = RoundedCornerShape(ComposeStyling.dimens.value10dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = solidColor,
            contentColor = contentColor,
            disabledBackgroundColor = disabledColor,
            disabledContentColor = disabledContentColor
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = ComposeStyling.dimens.value12dp)
    ) {
        // textId must name a string resource, since stringResource throws for an unknown id.
        // Horizontal content padding is zero, so the centered label can use the full button width.
        Text(
            text = stringResource(id = textId),
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.subtitle1
        )
    }
}
