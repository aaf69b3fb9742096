package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.android.base_ui.compose_mobile.ComposeStyling
import java.util.concurrent.TimeUnit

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
    // Splits the value into whole hours, minutes and seconds, truncating each part. For example,
    // 3,725,000 ms gives 1 h, 2 min and 5 s.
    val hours = TimeUnit.MILLISECONDS.toHours(spamTimeValue)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(spamTimeValue - TimeUnit.HOURS.toMillis(hours))
    val seconds = TimeUnit.MILLISECONDS.toSeconds(spamTimeValue - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
    SPlog.d(
        "SpamTimeRefresher",
        " blockSpamTimeSeconds " + spamTimeValue + " timeForShow " + seconds + " hourCount " + hours + " minutesCount " + minutes + " secondsCount " + seconds + " "
    )
    // The largest nonzero unit picks the template. Negative input above -1000 ms truncates to 0
    // seconds and still uses secondString.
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
            // This pass only counts the tab children. Each child is measured, but the sizes are
            // never read.
            val preCalculateItems = subcompose(SubComposeID.PRE_CALCULATE_ITEM, tabItem)
                .map {
                    it.measure(
                        constraints
                    )
                }
            // Integer division drops the remainder, so with a 1000 px width and 3 tabs each tab
            // gets 333 px and the row is 999 px wide. The tab content must emit at least one
            // child, or this divides by zero.
            val itemPerRow = itemWidth / preCalculateItems.size
            val tabRowWidth = itemPerRow * preCalculateItems.size

            // A second slot ID is needed because one slot cannot be subcomposed twice in the same
            // measure pass. Each tab is forced to exactly itemPerRow wide and at least the full
            // row height.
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

            val tabPositions = tabPlaceables.mapIndexed { index, _ ->
                TabPosition(
                    left = (index * itemPerRow).toDp(),
                    width = itemPerRow.toDp()
                )
            }

            layout(tabRowWidth, itemHeight) {
                // The indicator is placed first so that the tabs are drawn over it
                subcompose("indicator") {
                    // selectedTabPosition must lie between 0 and the tab count minus one, or this
                    // lookup throws.
                    val tabPosition = tabPositions[selectedTabPosition]
                    // Changing selectedTabPosition slides the indicator from its old left edge to
                    // the new one using animationSpec.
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
                    // The indicator slot fills the whole row at (0, 0). Its Box then offsets
                    // itself inside that space to reach the selected tab.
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
