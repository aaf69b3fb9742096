package com.tordanor.android.base_ui.compose_mobile

import androidx.compose.material.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The colours, sizes and text styles of the mobile Compose screens. Plain values, so they can be
 * read outside composition too (constraint blocks read the dimens).
 */
object ComposeStyling {
    val appColors = AppColors()

    val dimens: AppDimens = formDimension(figmaMockDeviceHeight, figmaMockDeviceDensityDpi)

    val typography = Typography()

    val appTypography = AppTypography(
        normalTextFonts = AppTextFonts(medium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium))
    )
}

/**
 * A dark scheme: light text on a dark background; primary marks what is active, onSecondary what
 * is secondary or disabled, onError and error what went wrong.
 */
class AppColors(
    val background: Color = Color(0xFF101418),
    val primary: Color = Color(0xFF1E6FD9),
    val onPrimary: Color = Color(0xFFFFFFFF),
    val onSecondary: Color = Color(0xFF9AA3AD),
    val text_secondary: Color = Color(0xFFC8CDD3),
    val textInButtonsInactive: Color = Color(0xFFFFFFFF),
    val colorForDividers: Color = Color(0xFF3A4048),
    val error: Color = Color(0xFFFFB74D),
    val onError: Color = Color(0xFFFF6E6E),
)

class AppTypography(val normalTextFonts: AppTextFonts)

class AppTextFonts(val medium: TextStyle)
