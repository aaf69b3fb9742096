/*
 * Places a tab row's children once the tabs have been measured. It first subcomposes a single
 * indicator box whose size comes from the largest tab's size. That box is passed through
 * tabIndicator with the selected tab's position and the animation spec. It is placed at the row's
 * origin, and then each tab is laid out side by side. The class serves as the placement lambda, so
 * it runs in the placement phase using the same subcompose scope that measured the tabs.
 */
package com.tordanor.android.login_ui.presentation.mobile.compose

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

internal class TabRowPlacementBlock(
    private val subcomposeScope: SubcomposeMeasureScope,
    private val tabPlacables: List<Placeable>,
    private val tabPositions: List<TabPosition>,
    private val selectedTabPosition: Int,
    private val animationSpec: AnimationSpec<Dp>,
    private val maxItemWidth: Int,
    private val maxItemHeight: Int,
    private val indicatorColor: Color,
    private val indicatorShape: Shape,
    private val tabRowWidth: Int
) : Function1<Placeable.PlacementScope, Unit> {

    override fun invoke(placementScope: Placeable.PlacementScope) {
        // Subcomposing during placement lets the indicator be built after tab sizes are known.
        // selectedTabPosition must be a valid index into tabPositions, or the lookup throws.
        val indicatorMeasurables = subcomposeScope.subcompose(SubComposeID.INDICATOR) {
            val modifier = Modifier
                .tabIndicator(tabPositions[selectedTabPosition], animationSpec)
                .width(with(subcomposeScope) { maxItemWidth.toDp() })
                .height(with(subcomposeScope) { maxItemHeight.toDp() })
                .background(indicatorColor, indicatorShape)

            Box(modifier)
        }
        with(placementScope) {
            // Fixed constraints force the indicator to the full row width and the tallest tab's
            // height, anchored at the top-left.
            indicatorMeasurables.forEach { measurable ->
                measurable.measure(Constraints.fixed(tabRowWidth, maxItemHeight)).placeRelative(
                    x = 0,
                    y = 0
                )
            }
            // Each tab starts where the widths of all preceding tabs end
            tabPlacables.forEachIndexed { index, placeable ->
                val x = tabPlacables.take(index).sumOf { it.width }
                // For tab widths 100, 80 and 120, the x offsets are 0, 100 and 180. placeRelative
                // mirrors these offsets in right-to-left layouts.
                placeable.placeRelative(
                    x = x,
                    y = 0
                )
            }
        }
    }
}
