/*
 * Asserts that, of all AppTheme values, isDarkTheme holds for MOBILE_DARK_DEFAULT_THEME alone.
 */
package com.tordanor.android.base_core.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class AppThemeTest {
    @Test
    fun onlyTheDarkDefaultThemeIsDark() {
        val dark = AppTheme.values().filter { isDarkTheme(it) }
        assertEquals(listOf(AppTheme.MOBILE_DARK_DEFAULT_THEME), dark)
    }
}
