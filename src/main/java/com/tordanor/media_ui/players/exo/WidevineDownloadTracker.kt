package com.tordanor.media_ui.players.exo

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.tordanor.android.base_core.qa.QADebugMediaEventListener
import com.tordanor.android.base_core.qa.SPlog
import com.tordanor.media_ui.players.DrmKeySetIdStorage
import com.tordanor.media_ui.players.DrmResult
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Gets the offline Widevine licence of a DASH stream before it is played. On a background thread it reads
 * the manifest, keys the licence by the stream's Widevine PSSH (in Base64), and uses the licence stored for it
 * while it is still valid, else downloads a new one from the licence server. The listener then gets, on the
 * main thread, the media item to play (with the licence's key set id when there is one) and the licence to
 * store; a failed download still gives the item, which then asks the licence server while it plays.
 */
class WidevineDownloadTracker(
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val listener: DownloadListener,
) {
    interface DownloadListener {
        fun onDownLoaded(startPosition: Long?, mediaItem: MediaItem?, licenseResult: DrmResult, mediaId: Int?)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var task: Future<*>? = null

    fun startWidevineDownloadDash(
        licenseUri: Uri,
        streamUri: String?,
        headers: Map<String, String>?,
        startPosition: Long?,
        storage: DrmKeySetIdStorage,
        qa: QADebugMediaEventListener?,
        mediaId: Int,
    ) {
        clear()
        task = executor.submit {
            val itemBuilder = MediaItem.Builder().setUri(streamUri).setMediaId(mediaId.toString())
            val drmBuilder = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licenseUri).setLicenseRequestHeaders(headers ?: mapOf())
            var kid: String? = null
            val result = try {
                val dataSource = httpDataSourceFactory.createDataSource()
                val manifest = DashUtil.loadManifest(dataSource, Uri.parse(streamUri))
                val format = DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0))
                val schemeData = format?.drmInitData?.let { data -> (0 until data.schemeDataCount).map { data.get(it) } }
                    ?.firstOrNull { it.matches(C.WIDEVINE_UUID) && it.data != null }
                    ?: throw IllegalStateException("The stream has no Widevine PSSH")
                kid = Base64.encodeToString(schemeData.data, Base64.NO_WRAP)
                val stored = storage.getDrmPersistentLicense(kid!!)
                if (stored?.keyId != null && stored.expirationTime > System.currentTimeMillis() / 1000) {
                    qa?.onDebugMediaEvent("DRM stored licence ${kid}", Color.CYAN)
                    drmBuilder.setKeySetId(stored.keyId)
                    DrmResult(kid, stored.keyId, stored.expirationTime, false, null)
                } else {
                    val helper = OfflineLicenseHelper.newWidevineInstance(
                        licenseUri.toString(), false, httpDataSourceFactory, headers ?: mapOf(), DrmSessionEventListener.EventDispatcher()
                    )
                    try {
                        val keySetId = helper.downloadLicense(format)
                        val remaining = helper.getLicenseDurationRemainingSec(keySetId).first
                        qa?.onDebugMediaEvent("DRM licence downloaded ${kid} for $remaining s", Color.CYAN)
                        drmBuilder.setKeySetId(keySetId)
                        DrmResult(kid, keySetId, System.currentTimeMillis() / 1000 + remaining, false, null)
                    } finally {
                        helper.release()
                    }
                }
            } catch (e: Exception) {
                SPlog.e("DRM", "Widevine licence download failed: $e")
                qa?.onDebugMediaEvent("DRM licence download failed: $e", Color.RED)
                DrmResult(kid, null, 0, false, e)
            }
            val mediaItem = itemBuilder.setDrmConfiguration(drmBuilder.build()).build()
            if (!Thread.currentThread().isInterrupted) {
                mainHandler.post { listener.onDownLoaded(startPosition, mediaItem, result, mediaId) }
            }
        }
    }

    /**
     * Drops the download under way; its result is not delivered.
     */
    fun clear() {
        task?.cancel(true)
        task = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Whether the offline licence keySetId still has time left, as the device's Widevine module reports.
         */
        fun isLicenseValid(licenseUrl: String?, keySetId: ByteArray, factory: HttpDataSource.Factory): Boolean {
            var helper: OfflineLicenseHelper? = null
            return try {
                helper = OfflineLicenseHelper.newWidevineInstance(licenseUrl.orEmpty(), factory, DrmSessionEventListener.EventDispatcher())
                helper.getLicenseDurationRemainingSec(keySetId).first > 0
            } catch (e: Exception) {
                SPlog.e("DRM", "isLicenseValid: $e")
                false
            } finally {
                helper?.release()
            }
        }
    }
}
