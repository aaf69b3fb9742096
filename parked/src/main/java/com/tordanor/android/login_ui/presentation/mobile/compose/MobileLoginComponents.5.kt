package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.components.TextFieldWithPaddingChanged
import com.tordanor.android.login_ui.R

// Reads the current password visibility held in the state.
fun passwordVisibilityState(state: MutableState<PasswordVisibility>): PasswordVisibility {
    return state.value
}

/**
 * Emits a numeric single-line field, a spacer and a submit button with no wrapping layout, so the
 * caller's container arranges them.
 */
@Composable
fun MobileLoginTextInputWithSubmitComponent(
    click: (String, Context) -> Unit,
    @StringRes labelTextId: Int,
    textValue: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    maxChar: Int = 60,
    minChar: Int = 0,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions(),
) {

    // maxChar does not stop typing past the limit; it only disables the button below. The clear
    // icon is hidden with alpha 0 but stays clickable, and clearing an empty field changes
    // nothing. Its lambda is remembered per onTextChanged so the icon's click handler is rebuilt
    // only when that callback changes.
    TextFieldWithPaddingChanged(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ComposeStyling.dimens.value11dp, vertical = 0.dp),
        value = textValue,
        onValueChange = onTextChanged,
        placeholder = {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(id = labelTextId),
                color = ComposeStyling.appColors.onSecondary,
                style = ComposeStyling.typography.body1,
                textAlign = TextAlign.Start,
            )
        },
        trailingIcon = {
            Icon(
                modifier = Modifier
                    .clickable(onClick = remember(onTextChanged) { { onTextChanged(TextFieldValue("")) } })
                    .alpha(if (textValue.text.isNotEmpty()) 1f else 0f),
                imageVector = Icons.Filled.Close, contentDescription = null,
                tint = ComposeStyling.appColors.onSecondary
            )
        },
        maxLines = 1,
        colors = TextFieldDefaults.textFieldColors(
            textColor = ComposeStyling.appColors.onPrimary,
            backgroundColor = Color.Transparent,
            cursorColor = ComposeStyling.appColors.onPrimary,
            focusedIndicatorColor = ComposeStyling.appColors.colorForDividers,
            unfocusedIndicatorColor = ComposeStyling.appColors.colorForDividers,
            unfocusedLabelColor = Color.Transparent,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = imeAction
        ),
        keyboardActions = keyboardActions
    )

    Spacer(modifier = Modifier.size(ComposeStyling.dimens.value16dp))

    val paddings = PaddingValues(horizontal = 0.dp, vertical = ComposeStyling.dimens.value12dp)
    val containerColor = ComposeStyling.appColors.primary
    val colors = ButtonDefaults.buttonColors(
        backgroundColor = containerColor,
        contentColor = ComposeStyling.appColors.textInButtonsInactive,
        disabledBackgroundColor = ComposeStyling.appColors.onSecondary,
        disabledContentColor = ComposeStyling.appColors.textInButtonsInactive
    )
    // The button is enabled only for lengths above minChar and up to maxChar. With the defaults, 1
    // to 60 characters enable it, while empty or 61 or more disable it. With minChar = 3, at least
    // 4 characters are needed.
    val enabled = textValue.text.isNotEmpty() && textValue.text.length > minChar && textValue.text.length <= maxChar
    // The context is read during composition so the click callback can receive it along with the
    // text.
    val context = LocalContext.current

    // The text is the one from the latest composition, passed whole without trimming.
    Button(
        onClick = { click(textValue.text, context) },
        modifier = Modifier.padding(
            horizontal = ComposeStyling.dimens.value11dp,
            vertical = 0.dp
        ).fillMaxWidth(),
        enabled = enabled,
        elevation = ButtonDefaults.elevation(defaultElevation = ComposeStyling.dimens.value5dp),
        shape = RoundedCornerShape(ComposeStyling.dimens.value10dp),
        colors = colors,
        contentPadding = paddings
    ) {
        ButtonSimpleContent(
            stringResource(id = R.string.login_next_submit)
        )
    }
}
