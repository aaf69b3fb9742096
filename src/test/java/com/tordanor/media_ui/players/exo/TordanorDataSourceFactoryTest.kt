/*
 * Checks which MediaSource TordanorDataSourceFactory builds for a URI. In the default mode an http
 * .mpd gets a DashMediaSource, while udp and rtmp URIs get a ProgressiveMediaSource despite the
 * .mpd ending. In EXPRESSPLAY_MODE, once its DRM parameters are set, even the http .mpd gets a
 * ProgressiveMediaSource.
 */
package com.tordanor.media_ui.players.exo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TordanorDataSourceFactoryTest {
    /**
     * JUnit builds a new test instance per test, so the mode set in one test does not reach the
     * other.
     */
    private val factory = TordanorDataSourceFactory(ApplicationProvider.getApplicationContext<Context>(), DefaultHttpDataSource.Factory())

    private fun source(uri: String) = factory.createMediaSource(MediaItem.fromUri(uri))

    @Test
    fun httpGoesToTheDefaultFactoryAndUdpAndRtmpToTheirProgressiveSources() {
        assertTrue(source("http://cdn.example/live.mpd") is DashMediaSource)
        assertTrue(source("udp://239.0.0.1:1234/live.mpd") is ProgressiveMediaSource)
        assertTrue(source("rtmp://cdn.example/live.mpd") is ProgressiveMediaSource)
    }

    @Test
    fun expressPlayModeSendsEveryItemToItsSource() {
        factory.setMode(TordanorDataSourceFactory.TordanorDataSourceMode.EXPRESSPLAY_MODE)
        factory.setExpressPlayDrmParam("http://license.example", "iv", "content")
        assertTrue(source("http://cdn.example/live.mpd") is ProgressiveMediaSource)
    }
}
