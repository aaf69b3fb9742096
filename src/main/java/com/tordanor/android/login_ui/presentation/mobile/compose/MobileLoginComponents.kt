/*
 * Builds the Compose pieces of the mobile login screens: styled texts and buttons, a profile
 * button, a logo header, text inputs, an error block with a spam-block countdown, and a tab row,
 * all styled through ComposeStyling. The password input keeps a remembered PasswordVisibility,
 * read through passwordVisibilityState and written through writePasswordVisibility, and a
 * one-second CountDownTimer moves it from ExceptLast to Full after the last edit.
 * MobileLoginErrorComponent assembles the error text and hands a running block to
 * MobileLoginSpamComponent, whose AppCountDownTimer ticks feed MobileLoginErrorSpamTextComponent
 * through formMessage. TabRow splits its width evenly among tabs and slides an indicator to the
 * selected TabPosition.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import android.content.Context
import android.os.CountDownTimer
import androidx.annotation.StringRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.R as BaseUiR
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import com.tordanor.android.base_ui.compose_mobile.CustomFullPasswordVisualTransformation
import com.tordanor.android.base_ui.compose_mobile.CustomPasswordVisualTransformation
import com.tordanor.android.base_ui.compose_mobile.components.AppCountDownTimer
import com.tordanor.android.base_ui.compose_mobile.components.TextFieldWithPaddingChanged
import com.tordanor.android.login_ui.R
import java.util.concurrent.TimeUnit

const val maxChar255 = 255
const val maxChar80 = 80
const val maxChar32 = 32
const val maxChar10 = 10
/**
 * REFRESH_INTERVAL is the second argument MobileLoginSpamComponent passes to
 * AppCountDownTimer.setupTimer, next to the remaining time in milliseconds and the finish
 * callback.
 */
const val REFRESH_INTERVAL = 500L

/**
 * Shows the literal text first, then the string resource textId, and an empty string when both are
 * null. The default modifier is where layoutID is applied, so a caller that passes its own
 * modifier must add layoutId itself or layoutID has no effect.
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

/**
 * While disabled, the border, the content colour and the label all switch to onSecondary; the
 * background stays backgroundColor in both states because disabledBackgroundColor is set to the
 * same value.
 */
@Composable
internal fun MobileLoginOutlinedButtonSubHeaderStyledComponent(
    onClick: () -> Unit,
    textId: Int,
    outlinedColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier.padding(horizontal = ComposeStyling.dimens.value11dp).fillMaxWidth(),
    isEnabled: Boolean = true,
) {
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
        Text(
            text = stringResource(id = textId),
            color = if (isEnabled) outlinedColor else ComposeStyling.appColors.onSecondary,
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.subtitle1,
        )
    }
}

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
    // Enabled and disabled colours come straight from the parameters. As with the styled text,
    // layoutID reaches the parent layout only through the default modifier, so a passed modifier
    // replaces it.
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
        Text(
            text = stringResource(id = textId),
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.subtitle1
        )
    }
}

/**
 * Round profile button sized by the value83dp dimension while isChooseProfile is true and by
 * value140dp otherwise. A non-null text is shown in h1 and wins over icon; with both null the
 * button has no content. The icon has no content description.
 */
@Composable
fun MobileLoginProfileButton(
    isChooseProfile: Boolean,
    backgroundColor: Color,
    text: String? = null,
    icon: ImageVector?,
    contentColor: Color,
    layoutID: String,
    onClick: () -> Unit = {},
) {
    val colors = ButtonDefaults.buttonColors(backgroundColor = backgroundColor, contentColor = contentColor)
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
                if (icon != null) {
                    Icon(
                        icon, null
                    )
                }
            }
        }
    )
}

/**
 * Logo above the app name, both centred. The logo takes 0.3 of the available width when the
 * is_phone_less_then_600dp bool resource is true and 0.08 otherwise, and ContentScale.Inside only
 * scales it down, never up past its intrinsic size.
 */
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
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(if (resources?.getBoolean(BaseUiR.bool.is_phone_less_then_600dp) == true) 0.3f else 0.08f),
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

/**
 * Single-line field with a label, a trailing icon and a reserved error line. For password fields
 * the mask level lives in a remembered PasswordVisibility starting at ExceptLast: typing leaves
 * the last character visible, a one-second pause masks everything, and the trailing icon toggles
 * between fully shown and masked. For other fields the icon, a close icon by default, runs
 * iconClick.
 */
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

    // Remembered per field, so the mask level survives recompositions; non-password fields hold it
    // too, but it has no effect on how their text is drawn.
    val passwordVisibility: MutableState<PasswordVisibility> = remember {
        mutableStateOf(PasswordVisibility.ExceptLast)
    }

    // Masks the whole password once typing has paused for a second
    val timer = remember {
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                writePasswordVisibility(passwordVisibility, PasswordVisibility.Full)
            }
        }
    }

    // Each edit cancels the pending timer before forwarding the text, so only the last edit's
    // countdown can finish; e.g. three keystrokes 0.4 s apart mask fully one second after the
    // third. When the password has been revealed (None), the state and timer are left alone, so it
    // stays visible while typing.
    val onValueChangedFun = remember(timer, onTextChanged, passwordVisibility) {
        { text: TextFieldValue ->
            timer.cancel()

            onTextChanged(text)

            if (passwordVisibilityState(passwordVisibility) != PasswordVisibility.None) {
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

        // An error is shown only while there is text, so an empty field with isError set stays
        // unmarked and shows no message.
        val isShowError = isError && textValue.text.isNotEmpty()

        // Non-password fields always get VisualTransformation.None, whatever the state holds.
        val visualTransformation = if (
            passwordVisibilityState(passwordVisibility) == PasswordVisibility.None || !isPasswordType) {
            VisualTransformation.None
        } else if (passwordVisibilityState(passwordVisibility) == PasswordVisibility.Full) {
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
                        // Any state other than None counts as masked, so a click from either Full
                        // or ExceptLast reveals the password, and a click from None masks it
                        // fully.
                        if (isPasswordType) {
                            writePasswordVisibility(
                                passwordVisibility,
                                if (passwordVisibilityState(passwordVisibility) == PasswordVisibility.None) {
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
                        // Visibility is shown while the password is revealed and VisibilityOff
                        // while any masking applies.
                        if (passwordVisibilityState(passwordVisibility) == PasswordVisibility.None) {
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

        // Number fields get no error line. For others the line always renders, with a single space
        // when there is nothing to show, so the field keeps the same height whether or not an
        // error appears; errorMessage -1 means no resource and also yields the space.
        if (keyboardType != KeyboardType.Number) {
            val text = if (isShowError) {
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

// Reads the current password visibility held in the state.
fun passwordVisibilityState(state: MutableState<PasswordVisibility>): PasswordVisibility {
    return state.value
}

/**
 * Number-keyboard field with a clear icon, followed by a submit button that passes the current
 * text and the Context to click. The clear icon is transparent while the field is empty and resets
 * it with an empty TextFieldValue.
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
    // Submit is enabled only for lengths in the range (minChar, maxChar]; with the defaults 0 and
    // 60, one to sixty characters enable it and a 61st disables it.
    val enabled = textValue.text.isNotEmpty() && textValue.text.length > minChar && textValue.text.length <= maxChar
    // The context is read during composition and captured by the click lambda, since a composition
    // local cannot be read inside onClick.
    val context = LocalContext.current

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

/**
 * Error block: an optional code title, a spam-block countdown when errorState has spamBlockTime,
 * then the message. The message is errorState.errorMessage, else errorMessage, else a default from
 * ErrorMessageUtils for loginErrorType or, failing that, errorState.internalError; null and empty
 * count alike at each step.
 */
@Composable
fun MobileLoginErrorComponent(
    errorState: LoginStateErrorBlock?,
    spamTimeFinishedEvent: () -> Unit,
    serial: String,
    errorMessage: String?,
    loginErrorType: InternalErrorResult?,
    code: String?,
) {
    val macAddress = AppConfigProvider.config.macAddress

    var message = errorState?.errorMessage ?: ""
    if (message.isNullOrEmpty()) {
        message = if (!errorMessage.isNullOrEmpty()) {
            errorMessage
        } else {
            ErrorMessageUtils.getDefaultErrorMessage(LocalContext.current, loginErrorType ?: errorState?.internalError, null)
        }
    }

    // With an error code, the serial number and the MAC address are appended to the message
    val errorCode = code ?: errorState?.errorCode
    if (!errorCode.isNullOrEmpty()) {
        // The newline separator is added only after existing text, so with an empty message the
        // text starts directly with the serial line.
        message += if (message.isNotEmpty()) "\n" else ""
        message += LocalContext.current.getString(R.string.serial_number_line)
        message += serial
        message += "\n"
        message += LocalContext.current.getString(R.string.mobile_error_your_mac_tv)
        message += macAddress
    }

    // The four countdown strings are resolved here and handed down as format patterns, so the spam
    // components below read no resources themselves.
    if (errorState?.spamBlockTime != null) {
        val secondString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_seconds)
        val minutesString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_minutes)
        val hoursString = LocalContext.current.getString(R.string.login_spam_block_error_text_with_hours)
        val defaultString = LocalContext.current.getString(R.string.login_spam_block_error_text_default)

        MobileLoginSpamComponent(errorState, spamTimeFinishedEvent, secondString, minutesString, hoursString, defaultString)
    }

    // The title prefers errorState.errorCode over code, the opposite order to errorCode above;
    // only null skips it, so an empty code still adds an empty line and the spacer.
    val spamCodeTitle = errorState?.errorCode ?: code
    spamCodeTitle?.let {
        Text(
            text = spamCodeTitle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ComposeStyling.dimens.value22dp),
            color = ComposeStyling.appColors.onError,
            textAlign = TextAlign.Center,
            style = ComposeStyling.typography.body1
        )
        Spacer(modifier = Modifier.height(ComposeStyling.dimens.value10dp))
    }

    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value22dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}

/**
 * Countdown text for a spam block. The remaining time starts as finishTime minus now and is then
 * replaced by each onTick value from the listener handed to setTimerEventListenerLambda, which
 * gets a new listener object on every recomposition. remember has no key, so a later finishTime
 * does not reset the first value.
 */
@Composable
fun MobileLoginErrorSpamTextComponent(
    finishTime: Long,
    minutesString: String,
    hoursString: String,
    defaultString: String,
    secondString: String,
    setTimerEventListenerLambda: (AppCountDownTimer.TimerEvent) -> Unit
) {
    val spamTimeLeft = remember { mutableStateOf(finishTime - System.currentTimeMillis()) }
    setTimerEventListenerLambda(
        object : AppCountDownTimer.TimerEvent {
            override fun onTick(value: Long) {
                spamTimeLeft.value = value
            }

            override fun onFinished() {
            }
        }
    )
    // formMessage turns the remaining milliseconds into the shown string again on every
    // recomposition that a tick triggers.
    val result = formMessage(spamTimeLeft.value, secondString, minutesString, hoursString, defaultString)
    Text(
        text = result,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value11dp),
        color = ComposeStyling.appColors.onError,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.body1
    )
}

/**
 * Decides whether a spam block is still running and drives the countdown. Example: start 1,000,000
 * ms and spamBlockTime 30 give an end of 1,030,000; at now 1,010,000 there are 20,000 ms left, so
 * the text is shown and the timer set up and started; at or after 1,030,000 the timer is stopped
 * and spamTimeFinishedEvent is called. A missing start or block time counts as 0.
 */
@Composable
fun MobileLoginSpamComponent(errorState: LoginStateErrorBlock, spamTimeFinishedEvent: () -> Unit, secondString: String, minutesString: String, hoursString: String, defaultString: String) {
    val now = System.currentTimeMillis()
    val blockedBy = errorState.spamBlockTime ?: 0L
    val startedAt = errorState.spamBlockTimeStart ?: 0L
    // spamBlockTime is in seconds, the start time in millis
    val endTime = (startedAt + blockedBy * 1000)
    val timeInMillis = endTime - now
    // The timer lives in remembered state so every recomposition talks to the same
    // AppCountDownTimer; the listener lambda is remembered against that state for the same reason.
    val countDownTimer = remember { mutableStateOf(AppCountDownTimer()) }

    val resTimerListener: (AppCountDownTimer.TimerEvent) -> Unit = remember(countDownTimer) { { spamTimer(countDownTimer).setEventListener(it) } }

    // The text gets endTime to compute its own first value, while the timer gets the remaining
    // span, the refresh interval and the finish callback.
    if (timeInMillis > 0) {
        MobileLoginErrorSpamTextComponent(endTime, minutesString, hoursString, defaultString, secondString, resTimerListener)
        spamTimer(countDownTimer).setupTimer(timeInMillis, REFRESH_INTERVAL, spamTimeFinishedEvent)
        spamTimer(countDownTimer).startTimer()
        Spacer(modifier = Modifier.height(ComposeStyling.dimens.value10dp))
    } else {
        spamTimer(countDownTimer).stopTimer()
        spamTimeFinishedEvent()
    }
}

/**
 * Unwraps the remembered state so all calls in MobileLoginSpamComponent reach the same timer
 * instance.
 */
private fun spamTimer(timerState: MutableState<AppCountDownTimer>) = timerState.value

/**
 * Row of an optional header and an underlined clickable text in the primary colour; the value3dp
 * spacer between them is added even when there is no header.
 */
@Composable
fun TextRowHeaderWithClickable(headerTextId: Int?, clickableTextId: Int, click: () -> Unit, arrangement: Arrangement.Horizontal = Arrangement.Start, horizontalPadding: Dp = ComposeStyling.dimens.value11dp) {
    Row(
        Modifier
            .padding(horizontal = horizontalPadding, vertical = 0.dp)
            .fillMaxWidth(),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.Top
    ) {
        headerTextId?.let {
            Text(
                text = stringResource(id = headerTextId),
                color = ComposeStyling.appColors.onSecondary,
                textAlign = TextAlign.Start,
                style = ComposeStyling.typography.body1,
            )
        }
        Spacer(modifier = Modifier.size(ComposeStyling.dimens.value3dp))
        Text(
            text = stringResource(id = clickableTextId),
            modifier = Modifier.clickable { click() },
            textAlign = TextAlign.Start,
            color = ComposeStyling.appColors.primary,
            textDecoration = TextDecoration.combine(
                listOf(
                    TextDecoration.Underline,
                )
            ),
            style = ComposeStyling.typography.body1,
        )
    }
}

/*
 * Formats the spam-block countdown text.
 */
private fun formMessage(
    spamTimeValue: Long,
    secondString: String,
    minutesString: String,
    hoursString: String,
    defaultString: String,
): String {
    // Splits the milliseconds into whole hours, then the minutes left over, then the seconds left
    // over, each truncated. Example: 3,723,000 ms gives 1 h, 2 min, 3 s and the hours pattern;
    // 65,000 ms gives 0 h, 1 min, 5 s and the minutes pattern; 800 ms gives 0 s and the seconds
    // pattern.
    val hours = TimeUnit.MILLISECONDS.toHours(spamTimeValue)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(spamTimeValue - TimeUnit.HOURS.toMillis(hours))
    val seconds = TimeUnit.MILLISECONDS.toSeconds(spamTimeValue - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
    SPlog.d(
        "SpamTimeRefresher",
        " blockSpamTimeSeconds " + spamTimeValue + " timeForShow " + seconds + " hourCount " + hours + " minutesCount " + minutes + " secondsCount " + seconds + " "
    )
    // Only a remaining time of -1000 ms or less makes seconds negative and falls through to
    // defaultString; smaller overruns truncate to 0 and still use the seconds pattern.
    return if (hours > 0) {
        hoursString.format(hours, minutes, seconds)
    } else if (minutes > 0) {
        minutesString.format(minutes, seconds)
    } else if (seconds >= 0) {
        secondString.format(seconds)
    } else {
        defaultString
    }
}

/*
 * Lays out its tab items with a subcomposed measure pass and places a shared indicator
 * under the tabs.
 */
@Composable
fun TabRow(
    containerColor: Color = ComposeStyling.appColors.colorForDividers,
    indicatorColor: Color = ComposeStyling.appColors.primary,
    containerShape: Shape = RoundedCornerShape(ComposeStyling.dimens.value8dp),
    indicatorShape: Shape = RoundedCornerShape(ComposeStyling.dimens.value8dp),
    animationSpec: AnimationSpec<Dp> = tween(durationMillis = 250, easing = FastOutSlowInEasing),
    selectedTabPosition: Int = 0,
    tabItem: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ComposeStyling.dimens.value12dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        SubcomposeLayout(
            modifier = Modifier
                .fillMaxWidth()
                .height(ComposeStyling.dimens.value48dp)
                .background(containerColor, containerShape)
                .selectableGroup()
        ) { constraints ->
            val itemHeight = constraints.maxHeight
            val itemWidth = constraints.maxWidth
            // This first subcomposition is used for its item count, which must be at least one
            // since it divides the width below.
            val preCalculateItems = subcompose(SubComposeID.PRE_CALCULATE_ITEM, tabItem)
                .map {
                    it.measure(
                        constraints
                    )
                }
            // The width is split by integer division; e.g. 1000 px across 3 tabs gives 333 px each
            // and a 999 px row.
            val itemPerRow = itemWidth / preCalculateItems.size
            val tabRowWidth = itemPerRow * preCalculateItems.size

            // The same content is subcomposed again in a second slot and measured at exactly the
            // tab width and at least the full height, so every tab fills its cell.
            val tabPlaceables = subcompose(SubComposeID.ITEM, tabItem)
                .map {
                    it.measure(
                        constraints.copy(
                            minWidth = itemPerRow,
                            maxWidth = itemPerRow,
                            minHeight = itemHeight
                        )
                    )
                }

            // Positions are kept in Dp for the indicator; tab i starts at i times itemPerRow.
            val tabPositions = tabPlaceables.mapIndexed { index, _ ->
                TabPosition(
                    left = (index * itemPerRow).toDp(),
                    width = itemPerRow.toDp()
                )
            }

            layout(tabRowWidth, itemHeight) {
                // The indicator is placed first so that the tabs are drawn over it
                subcompose("indicator") {
                    // selectedTabPosition must be a valid index into the tabs. On a change the
                    // left edge animates to the new tab with animationSpec, while the width is the
                    // shared tab width.
                    val tabPosition = tabPositions[selectedTabPosition]
                    val indicatorOffset by animateDpAsState(
                        targetValue = tabPosition.left,
                        animationSpec = animationSpec
                    )
                    Box(
                        Modifier
                            .fillMaxSize()
                            .wrapContentSize(Alignment.TopStart)
                            .offset(x = indicatorOffset)
                            .width(tabPosition.width)
                            .fillMaxHeight()
                            .background(indicatorColor, indicatorShape)
                    )
                }.forEach {
                    // The indicator box is measured to the full row and moved inside it by its
                    // offset, so placing it at the origin is enough.
                    it.measure(Constraints.fixed(tabRowWidth, itemHeight)).place(0, 0)
                }

                tabPlaceables.forEachIndexed { index, it ->
                    it.place(
                        index * itemPerRow,
                        0
                    )
                }
            }
        }
    }
}

/**
 * Animates both the left edge and the width toward tabPosition and pins the content to the bottom
 * start; composed gives each place that uses it its own animation state.
 */
internal fun Modifier.tabIndicator(tabPosition: TabPosition, animationSpec: AnimationSpec<Dp>) = composed(
    factory = {
        val width by animateDpAsState(targetValue = tabPosition.width, animationSpec = animationSpec)
        val left by animateDpAsState(targetValue = tabPosition.left, animationSpec = animationSpec)
        this
            .fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset(x = left)
            .width(width = width)
            .fillMaxHeight()
    }
)


/**
 * Tab label that fills its cell and reports its own position on click with no ripple, since
 * indication is null; the text colour animates over 250 ms between the selected and unselected
 * colours.
 */
@Composable
fun TabTitle(
    title: String,
    position: Int,
    selectedPosition: Int,
    onClick: (position: Int) -> Unit
) {
    val appColors = ComposeStyling.appColors
    val selected = position == selectedPosition
    val animatedColor = animateColorAsState(
        targetValue = if (selected) appColors.textInButtonsInactive else appColors.onSecondary,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing,
        )
    )
    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .clickable(interactionSource = source, indication = null) { onClick.invoke(position) }
            .fillMaxSize(), contentAlignment = Alignment.Center
    ) {
        Text(title, color = animatedColor.value)
    }
}

/**
 * How much of a password field is masked: None shows it all, Full masks it all, ExceptLast shows
 * only the last typed character.
 */
enum class PasswordVisibility {
    None,
    Full,
    ExceptLast,
}

// Writes the password visibility into the state read by passwordVisibilityState.
fun writePasswordVisibility(state: MutableState<PasswordVisibility>, visibility: PasswordVisibility) {
    state.value = visibility
}

/**
 * A tab's left edge and width inside TabRow, which the indicator slides to.
 */
class TabPosition(val left: Dp, val width: Dp)

/**
 * Slot ids of TabRow's subcompositions; one slot cannot be subcomposed twice in a measure pass.
 */
enum class SubComposeID {
    /**
     * PRE_CALCULATE_ITEM holds TabRow's counting pass and ITEM the tabs that are actually placed.
     */
    PRE_CALCULATE_ITEM,
    ITEM,
    INDICATOR,
}

// Centered button label in the style of the login buttons.
@Composable
fun ButtonSimpleContent(text: String) {
    Text(
        text = text,
        textAlign = TextAlign.Center,
        style = ComposeStyling.typography.subtitle1
    )
}
