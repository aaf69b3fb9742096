/*
 * Builds ExoPlayer media sources by choosing one of four inner factories for each MediaItem. In
 * DEFAULT_MODE the URI scheme picks the factory: "udp" goes to a UDP progressive factory, "rtmp"
 * goes to an RTMP progressive factory, and anything else goes to DefaultMediaSourceFactory. In
 * EXPRESSPLAY_MODE every item goes to the express-play factory, whatever its scheme. The
 * express-play data sources read the DRM fields stored by setExpressPlayDrmParam when each data
 * source is created, so those parameters should be set before playback of such an item starts.
 */
package com.tordanor.media_ui.players.exo

import android.content.Context

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.UdpDataSource
import com.tordanor.media_ui.players.exo.expressplay.ExpressPlayUdpDataSource
import com.tordanor.media_ui.players.exo.old_experiment.TsExtractorFactory

/**
 * Factory for providing [MediaSource] instances from [MediaItem]s in such a way that characteristics
 * of media types like UDP, RTMP and express play are supported.
 */
@Suppress("SpellCheckingInspection")
class TordanorDataSourceFactory(
    private var context: Context,
    private val httpDataSourceFactory: HttpDataSource.Factory?
) : MediaSourceFactory {
    /**
     * The given HTTP factory must be non-null, because this cast throws during construction when
     * it is null.
     */
    private var defaultMediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory as HttpDataSource.Factory)
    /**
     * This field and the three below are assigned in the init block, which runs after the property
     * initializers written above it.
     */
    private var expressPlayMediaSourceFactory: ProgressiveMediaSource.Factory
    var udpMediaSourceFactory: ProgressiveMediaSource.Factory
    var rtmpMediaSourceFactory: ProgressiveMediaSource.Factory
    var currentMode: TordanorDataSourceMode
    /**
     * These three values are read lazily by the express-play data source lambda, so each data
     * source sees the values current at the time it is created.
     */
    private var expressPlayLicenseUrl: String? = null
    private var expressPlayIv: String? = null
    private var expressPlayContentId: String? = null
    /**
     * Constant-bitrate seeking allows seeking in streams that have no seek index. Among the
     * factories here, only the RTMP factory uses this extractor factory.
     */
    private val defaultExtractorsFactory: DefaultExtractorsFactory =
        DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)

    companion object {
        val udp = "udp"
        val rtmp = "rtmp"
    }

    fun setMode(mode: TordanorDataSourceMode) {
        currentMode = mode
    }

    fun setExpressPlayDrmParam(licenseUrl: String, iv: String, contentId: String) {
        this.expressPlayLicenseUrl = licenseUrl
        this.expressPlayIv = iv
        this.expressPlayContentId = contentId
    }

    /**
     * The provider is forwarded to the default and express-play factories, and this factory is
     * returned so that calls can be chained.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSourceFactory {
        defaultMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        expressPlayMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSourceFactory {
        defaultMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        expressPlayMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    /**
     * The supported types depend on the mode at the time of the call, so a mode change after this
     * query can disagree with what createMediaSource later accepts.
     */
    override fun getSupportedTypes(): IntArray {
        return if (currentMode === TordanorDataSourceMode.DEFAULT_MODE) {
            defaultMediaSourceFactory.supportedTypes
        } else {
            expressPlayMediaSourceFactory.supportedTypes
        }
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return if (currentMode === TordanorDataSourceMode.DEFAULT_MODE) {
            // In default mode the scheme is checked first, and an item with no local configuration
            // or no URI falls through to the default factory.
            if (mediaItem.localConfiguration?.uri?.scheme == udp) {
                return udpMediaSourceFactory.createMediaSource(mediaItem)
            } else if (mediaItem.localConfiguration?.uri?.scheme == rtmp) {
                return rtmpMediaSourceFactory.createMediaSource(mediaItem)
            }
            defaultMediaSourceFactory.createMediaSource(mediaItem)
        } else {
            expressPlayMediaSourceFactory.createMediaSource(mediaItem)
        }
    }

    /**
     * Mode for determining which factory to use
     */
    enum class TordanorDataSourceMode {
        DEFAULT_MODE,
        EXPRESSPLAY_MODE
    }

    /**
     * This block must stay below the defaultExtractorsFactory declaration, because initializers
     * run in textual order and the RTMP factory would otherwise receive an uninitialised value.
     */
    init {
        expressPlayMediaSourceFactory = ProgressiveMediaSource.Factory({
            ExpressPlayUdpDataSource(expressPlayLicenseUrl, expressPlayIv, expressPlayContentId)
        }, TsExtractorFactory())
        // UDP and express-play items are parsed with TsExtractorFactory, while RTMP items use the
        // default extractors.
        udpMediaSourceFactory = ProgressiveMediaSource.Factory({ UdpDataSource() }, TsExtractorFactory())
        rtmpMediaSourceFactory = ProgressiveMediaSource.Factory({ RtmpDataSource() }, defaultExtractorsFactory)
        // Default mode is chosen at construction, so express-play routing only happens after an
        // explicit setMode call.
        currentMode = TordanorDataSourceMode.DEFAULT_MODE
    }
}
