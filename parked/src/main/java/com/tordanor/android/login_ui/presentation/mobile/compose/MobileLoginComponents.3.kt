package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_ui.R
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling

/**
 * Circular profile button; layoutID tags it so an enclosing layout can find it by that id.
 */
@Composable
fun MobileLoginProfileButton(
    isChooseProfile: Boolean,
    backgroundColor: Color,
    text: String? = null,
    iconId: ImageVector?,
    contentColor: Color,
    layoutID: String,
    onClick: () -> Unit = {},
) {
    val colors = ButtonDefaults.buttonColors(backgroundColor = backgroundColor, contentColor = contentColor)
    // The size applies to both width and height, so CircleShape draws a true circle: 83dp when
    // choosing a profile, 140dp otherwise.
    Button(onClick = onClick,
        modifier = Modifier
            .size(
                if (isChooseProfile) {
                    ComposeStyling.dimens.value83dp
                } else {
                    ComposeStyling.dimens.value140dp
                }
            )
            .layoutId(layoutID),
        elevation = ButtonDefaults.elevation(
            defaultElevation = ComposeStyling.dimens.value5dp,
        ),
        shape = CircleShape,
        colors = colors,
        content = {
            if (text != null) {
                Text(text = text, modifier = Modifier, textAlign = TextAlign.Center, style = ComposeStyling.typography.h1)
            } else {
                // Text takes precedence, so the icon shows only when text is null; if both are
                // null the button is an empty circle.
                if (iconId != null) {
                    // A null content description leaves the icon without a spoken label.
                    Icon(
                        iconId, null
                    )
                }
            }
        }
    )
}

@Composable
fun MobileLoginLogoComponent(appLogoId: Int, appName: String, layoutID: String = "") {
    Column(
        Modifier
            .padding(
                horizontal = ComposeStyling.dimens.value11dp, vertical = 0.dp
            )
            .fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val image = painterResource(appLogoId)
        val resources = LocalContext.current.resources
        // The logo fills 30% of the column width when the is_phone_less_then_600dp flag is true,
        // otherwise 8%, or about 30dp of a 375dp-wide column.
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(if (resources?.getBoolean(R.bool.is_phone_less_then_600dp) == true) 0.3f else 0.08f),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Inside
        )
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value24dp))

        Text(
            appName,
            Modifier,
            color = ComposeStyling.appColors.onPrimary,
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.h3
        )
    }
}
