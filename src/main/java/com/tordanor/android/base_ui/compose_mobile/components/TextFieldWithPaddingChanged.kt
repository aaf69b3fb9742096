/*
 * Builds a text field on BasicTextField, adding Material's filled background, indicator line,
 * minimum size and decoration box, so it looks like the Material TextField while the padding is
 * chosen here. The caller owns the value and gets each edit through onValueChange. One interaction
 * source feeds both the indicator line and the decoration box, so focus changes the underline
 * colour and the label together.
 */
package com.tordanor.android.base_ui.compose_mobile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Material's filled TextField with its inner padding changed: no horizontal padding, so the text
 * lines up with the labels and buttons above and below it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TextFieldWithPaddingChanged(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    maxLines: Int = Int.MAX_VALUE,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
) {
    // Remembered so the same source survives recomposition; a new one on each pass would lose the
    // focus and press state that the indicator line and label read.
    val interactionSource = remember { MutableInteractionSource() }
    // Only a maxLines of exactly 1 makes the field single-line. BasicTextField and the decoration
    // box get the same flag, so the text layout and the label placement agree.
    val singleLine = maxLines == 1
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = with(TextFieldDefaults) {
            // The background is drawn first and the indicator line over its bottom edge; the
            // minimum size comes from TextFieldDefaults. Every colour lookup here passes enabled
            // as true, so the disabled colours are never used.
            modifier
                .background(colors.backgroundColor(true).value, TextFieldShape)
                .indicatorLine(true, isError, interactionSource, colors)
                .defaultMinSize(minWidth = MinWidth, minHeight = MinHeight)
        },
        textStyle = LocalTextStyle.current.copy(color = colors.textColor(true).value),
        cursorBrush = SolidColor(colors.cursorColor(isError).value),
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        interactionSource = interactionSource,
        singleLine = singleLine,
        maxLines = maxLines,
        decorationBox = { innerTextField ->
            TextFieldDefaults.TextFieldDecorationBox(
                value = value.text,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = singleLine,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                isError = isError,
                label = label,
                placeholder = placeholder,
                trailingIcon = trailingIcon,
                colors = colors,
                contentPadding = if (label == null) {
                    // With no label, the text sits in the middle with 16 dp above and below it.
                    PaddingValues(start = 0.dp, end = 0.dp, top = 16.dp, bottom = 16.dp)
                } else {
                    // A label needs room above the text, so the top gets 20 dp and the bottom 10
                    // dp. Both cases add up to 32 dp of vertical padding, so the field keeps the
                    // same height.
                    PaddingValues(start = 0.dp, end = 0.dp, top = 20.dp, bottom = 10.dp)
                },
            )
        },
    )
}
