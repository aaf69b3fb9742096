package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.Dp
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling

/**
 * Wrapped in composed so each modified element keeps its own animation state; width and left share
 * one spec so the indicator's edges move together.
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


@Composable
fun TabTitle(
    title: String,
    position: Int,
    selectedPosition: Int,
    onClick: (position: Int) -> Unit
) {
    val appColors = ComposeStyling.appColors
    val selected = position == selectedPosition
    // On each selection change the colour eases to its new target over 250 ms instead of switching
    // at once.
    val animatedColor = animateColorAsState(
        targetValue = if (selected) appColors.textInButtonsInactive else appColors.onSecondary,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing,
        )
    )
    // Remembered so the same interaction source survives recomposition; indication is null, so
    // tapping shows no ripple.
    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .clickable(interactionSource = source, indication = null) { onClick.invoke(position) }
            .fillMaxSize(), contentAlignment = Alignment.Center
    ) {
        Text(title, color = animatedColor.value)
    }
}
