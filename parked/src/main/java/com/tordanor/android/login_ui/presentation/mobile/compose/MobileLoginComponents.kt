package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling

const val maxChar255 = 255
const val maxChar80 = 80
const val maxChar32 = 32
const val maxChar10 = 10
const val REFRESH_INTERVAL = 500L

/**
 * The default modifier is the only place layoutID is applied. A caller who passes its own modifier
 * loses that layoutId, along with the default padding and full width.
 */
@Composable
internal fun MobileLoginStyledText(
    text: String? = null,
    layoutID: String = "",
    textId: Int? = null,
    modifier: Modifier = Modifier
        .padding(horizontal = ComposeStyling.dimens.value5dp)
        .fillMaxWidth()
        .layoutId(layoutID),
    textAlign: TextAlign = TextAlign.Center,
    textColor: Color = ComposeStyling.appColors.onSecondary,
    style: TextStyle = ComposeStyling.typography.body1,
    fontWeight: FontWeight = FontWeight.Normal,
    fontSize: TextUnit = style.fontSize,
) {
    // An explicit text wins over textId. The resource is looked up only when text is null, and an
    // empty string is shown when both are null.
    Text(
        text = text ?: textId?.let { stringResource(it) } ?: "",
        modifier = modifier,
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        style = style,
    )
}

@Composable
internal fun MobileLoginOutlinedButtonSubHeaderStyledComponent(
    onClick: () -> Unit,
    textId: Int,
    outlinedColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier.padding(horizontal = ComposeStyling.dimens.value11dp).fillMaxWidth(),
    isEnabled: Boolean = true,
) {
    // When disabled, the border, content and label switch to onSecondary. disabledBackgroundColor
    // equals backgroundColor, so the fill stays the same in both states.
    OutlinedButton(
        onClick = { onClick() },
        modifier = modifier,
        enabled = isEnabled,
        elevation = ButtonDefaults.elevation(defaultElevation = ComposeStyling.dimens.value5dp),
        shape = RoundedCornerShape(ComposeStyling.dimens.value10dp),
        border = BorderStroke(1.dp, if (isEnabled) outlinedColor else ComposeStyling.appColors.onSecondary),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = if (isEnabled) outlinedColor else ComposeStyling.appColors.onSecondary,
            disabledBackgroundColor = backgroundColor,
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = ComposeStyling.dimens.value12dp),
    ) {
        // The label sets its colour explicitly with the same enabled check as contentColor, so the
        // two stay in step.
        Text(
            text = stringResource(id = textId),
            color = if (isEnabled) outlinedColor else ComposeStyling.appColors.onSecondary,
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.subtitle1,
        )
    }
}
