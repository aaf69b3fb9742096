/*
 * Tests two cast helpers: getImgUrl, which fills the {{size}} placeholder of a logo URL template
 * and otherwise returns the no-logo URL from resources, and getCurrentCastSession, which returns
 * null here.
 */
package com.tordanor.android.base_ui.cast

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tordanor.android.AppSystemProvider
import com.tordanor.android.base_ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChromeCastUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val noLogo = context.getString(R.string.no_logo_url_for_cast)

    @Test
    fun getImgUrlTakesTheFirstSizeGivingAValidUrlElseTheNoLogoImage() {
        val url = "https://img.example/logo_{{size}}.png"
        // Sizes are tried in order: "not a size" is skipped, 137x193 fills the template, and 53x31
        // is never used.
        assertEquals("https://img.example/logo_137x193.png", getImgUrl(url, context, listOf("not a size", "137x193", "53x31")))
        // Without a size list, 170x100 is used.
        assertEquals("https://img.example/logo_170x100.png", getImgUrl(url, context))
        assertEquals(noLogo, getImgUrl(url, context, listOf("not a size")))
        // A null or empty template gives the no-logo URL whatever the sizes.
        assertEquals(noLogo, getImgUrl(null, context, listOf("137x193")))
        assertEquals(noLogo, getImgUrl("", context))
    }

    @Test
    fun thereIsNoCastSessionWithChromecastOff() {
        assertNull(getCurrentCastSession(context, AppSystemProvider(context)))
        assertNull(getCurrentCastSession(null, AppSystemProvider(context)))
    }
}
