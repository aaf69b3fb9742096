package com.tordanor.android.login_ui.presentation.mobile.compose

import android.os.CountDownTimer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.CustomFullPasswordVisualTransformation
import com.tordanor.android.base_ui.compose_mobile.CustomPasswordVisualTransformation
import com.tordanor.android.base_ui.compose_mobile.components.TextFieldWithPaddingChanged

@Composable
fun MobileLoginTextInputComponent(
    keyboardType: KeyboardType = KeyboardType.Text,
    textValue: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    textLabelId: Int,
    icon: ImageVector = Icons.Default.Close,
    iconClick: () -> Unit,
    isNeedHideIcon: Boolean = true,
    layoutID: String,
    keyboardActions: KeyboardActions,
    focusRequester: FocusRequester = FocusRequester(),
    imeAction: ImeAction = ImeAction.Next,
    isError: Boolean = false,
    errorMessage: Int = -1,
    modifier: Modifier = Modifier
        .layoutId(layoutID)
        .padding(horizontal = ComposeStyling.dimens.value11dp),
    isPasswordType: Boolean = false,
) {

    // Starts in ExceptLast, so a password shows only its last typed character until the timer
    // masks it fully.
    val passwordVisibility: MutableState<PasswordVisibility> = remember {
        mutableStateOf(PasswordVisibility.ExceptLast)
    }

    // Masks the whole password once typing has paused for a second
    val timer = remember {
        // Interval equals total duration and onTick does nothing, so only onFinish matters; it
        // fires 1000 ms after the last start().
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                writePasswordVisibility(passwordVisibility, PasswordVisibility.Full)
            }
        }
    }

    // Cancelling before restarting means every keystroke pushes the full mask back by another
    // second. Keyed on onTextChanged, so a new callback instance rebuilds this lambda.
    val onValueChangedFun = remember(timer, onTextChanged, passwordVisibility) {
        { text: TextFieldValue ->
            timer.cancel()

            onTextChanged(text)

            // Once the user has revealed the password (None), typing leaves it revealed and never
            // starts the timer.
            if (readPasswordVisibility(passwordVisibility) != PasswordVisibility.None) {
                writePasswordVisibility(passwordVisibility, PasswordVisibility.ExceptLast)
                timer.start()
            }
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        val focusedModifier = Modifier.focusRequester(focusRequester)
        val textFieldColors = TextFieldDefaults.textFieldColors(
            textColor = ComposeStyling.appColors.onPrimary,
            backgroundColor = Color.Transparent,
            cursorColor = ComposeStyling.appColors.onPrimary,
            focusedIndicatorColor = ComposeStyling.appColors.colorForDividers,
            unfocusedIndicatorColor = ComposeStyling.appColors.colorForDividers,
            errorIndicatorColor = ComposeStyling.appColors.onError,
            unfocusedLabelColor = Color.Transparent,
            errorLabelColor = ComposeStyling.appColors.onError
        )

        val keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
        )

        // An empty field never shows an error, even when isError is true.
        val isShowError = isError && textValue.text.isNotEmpty()

        // Non-password fields always render plain text. The visibility state still changes for
        // them, but it is ignored here.
        val visualTransformation = if (
            readPasswordVisibility(passwordVisibility) == PasswordVisibility.None || !isPasswordType) {
            VisualTransformation.None
        } else if (readPasswordVisibility(passwordVisibility) == PasswordVisibility.Full) {
            CustomFullPasswordVisualTransformation()
        } else {
            CustomPasswordVisualTransformation()
        }

        TextFieldWithPaddingChanged(
            value = textValue,
            onValueChange = onValueChangedFun,
            modifier = focusedModifier,
            label = {
                Text(
                    stringResource(textLabelId),
                    modifier = Modifier.fillMaxWidth(),
                    color = ComposeStyling.appColors.onSecondary,
                    style = ComposeStyling.typography.body1,
                    textAlign = TextAlign.Start
                )
            },
            trailingIcon = {
                val onIconClickFun = remember(isPasswordType, iconClick, passwordVisibility) {
                    {
                        // For password fields the icon only toggles visibility and iconClick is
                        // never called. None switches to Full, while Full or ExceptLast switch to
                        // None.
                        if (isPasswordType) {
                            writePasswordVisibility(
                                passwordVisibility,
                                if (readPasswordVisibility(passwordVisibility) == PasswordVisibility.None) {
                                    PasswordVisibility.Full
                                } else {
                                    PasswordVisibility.None
                                }
                            )
                        } else {
                            iconClick()
                        }
                    }
                }

                Icon(
                    imageVector = if (!isPasswordType) {
                        icon
                    } else {
                        // The Visibility icon appears while the text is revealed (None), and
                        // VisibilityOff appears while it is masked.
                        if (readPasswordVisibility(passwordVisibility) == PasswordVisibility.None) {
                            Icons.Filled.Visibility
                        } else {
                            Icons.Filled.VisibilityOff
                        }
                    },
                    contentDescription = null,
                    modifier = Modifier
                        .clickable(onClick = onIconClickFun)
                        .alpha(if (isNeedHideIcon && textValue.text.isEmpty()) 0f else 1f),

                    tint = ComposeStyling.appColors.onSecondary
                )
            },
            isError = isShowError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            maxLines = 1,
            colors = textFieldColors
        )

        // Number fields get no message row at all, so their height does not include the error
        // line.
        if (keyboardType != KeyboardType.Number) {
            val text = if (isShowError) {
                // A single space keeps the row at one line of text height, so the layout does not
                // shift when an error appears. -1 marks "no message resource" and shows only that
                // space.
                if (errorMessage == -1) " " else stringResource(errorMessage)
            } else {
                " "
            }

            Text(
                text = text,
                modifier = Modifier
                    .padding(top = ComposeStyling.dimens.value5dp),
                color = ComposeStyling.appColors.onError,
                style = ComposeStyling.typography.body2
            )
        }
    }
}
