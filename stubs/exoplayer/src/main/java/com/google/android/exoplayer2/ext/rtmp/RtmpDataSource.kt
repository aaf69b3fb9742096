package com.google.android.exoplayer2.ext.rtmp

import android.net.Uri
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

/**
 * Stand-in for ExoPlayer's rtmp extension (see stubs/exoplayer/README.md). RTMP needs the extension's native
 * library, which is not here: open fails with an IOException, so the player reports a source error.
 */
class RtmpDataSource : BaseDataSource(true) {
    private var uri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        throw IOException("RTMP is not available here: ${dataSpec.uri}")
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("RTMP is not open")

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
    }
}
