/*
 * Holds a fixed set of Compose Dp sizes that screens read by name. formDimension builds one
 * instance, and each field is set to the dp value written in its name.
 */
package com.tordanor.android.base_ui.compose_mobile

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field is a required constructor val with no default. Adding a dimension therefore means
 * adding it to formDimension as well, or construction will not compile.
 */
class AppDimens(
    val value3dp: Dp,
    val value5dp: Dp,
    val value8dp: Dp,
    val value10dp: Dp,
    val value11dp: Dp,
    val value12dp: Dp,
    val value14dp: Dp,
    val value15dp: Dp,
    val value16dp: Dp,
    val value17dp: Dp,
    val value18dp: Dp,
    val value20dp: Dp,
    val value22dp: Dp,
    val value24dp: Dp,
    val value25dp: Dp,
    val value28dp: Dp,
    val value29dp: Dp,
    val value30dp: Dp,
    val value32dp: Dp,
    val value35dp: Dp,
    val value37dp: Dp,
    val value38dp: Dp,
    val value40dp: Dp,
    val value44dp: Dp,
    val value45dp: Dp,
    val value43dp: Dp,
    val value48dp: Dp,
    val value50dp: Dp,
    val value60dp: Dp,
    val value65dp: Dp,
    val value80dp: Dp,
    val value83dp: Dp,
    val value86dp: Dp,
    val value94dp: Dp,
    val value100dp: Dp,
    val value140dp: Dp,
    val value165dp: Dp,
    val value276dp: Dp,
)

const val figmaMockDeviceDensityDpi = 458f
const val figmaMockDeviceHeight = 812f

/**
 * Named arguments bind by name, so value43dp can come before value44dp here even though the
 * constructor declares it after value45dp. The values are dp, and Compose converts them to pixels
 * using the display density when it lays out.
 */
fun formDimension(xrate: Float, xdensity: Float) = AppDimens(
    value3dp = 3.dp,
    value5dp = 5.dp,
    value8dp = 8.dp,
    value10dp = 10.dp,
    value11dp = 11.dp,
    value12dp = 12.dp,
    value14dp = 14.dp,
    value15dp = 15.dp,
    value16dp = 16.dp,
    value17dp = 17.dp,
    value18dp = 18.dp,
    value20dp = 20.dp,
    value22dp = 22.dp,
    value24dp = 24.dp,
    value25dp = 25.dp,
    value28dp = 28.dp,
    value29dp = 29.dp,
    value30dp = 30.dp,
    value32dp = 32.dp,
    value35dp = 35.dp,
    value37dp = 37.dp,
    value38dp = 38.dp,
    value40dp = 40.dp,
    value43dp = 43.dp,
    value44dp = 44.dp,
    value45dp = 45.dp,
    value48dp = 48.dp,
    value50dp = 50.dp,
    value60dp = 60.dp,
    value65dp = 65.dp,
    value80dp = 80.dp,
    value83dp = 83.dp,
    value86dp = 86.dp,
    value94dp = 94.dp,
    value100dp = 100.dp,
    value140dp = 140.dp,
    value165dp = 165.dp,
    value276dp = 276.dp,
)
