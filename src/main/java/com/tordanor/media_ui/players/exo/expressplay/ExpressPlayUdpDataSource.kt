package com.tordanor.media_ui.players.exo.expressplay

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.UdpDataSource

/**
 * Reads a Marlin-protected UDP stream of the ExpressPlay service: the packets come over UDP, and the
 * licence (licenseUrl, iv, contentId) belongs to ExpressPlay's Marlin client, a native SDK that is not part
 * of this build. Without it the stream's bytes are handed on as they come, so only a clear stream plays.
 */
class ExpressPlayUdpDataSource(
    val licenseUrl: String?,
    val iv: String?,
    val contentId: String?,
) : DataSource {
    private val udp = UdpDataSource()

    override fun addTransferListener(transferListener: TransferListener) = udp.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long = udp.open(dataSpec)

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = udp.read(buffer, offset, length)

    override fun getUri(): Uri? = udp.uri

    override fun close() = udp.close()
}
