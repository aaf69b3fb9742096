/*
 * HTTP data source over an OkHttp call factory, kept close to ExoPlayer's OkHttpDataSource.
 */
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response

/**
 * Stand-in for ExoPlayer's okhttp extension (see stubs/exoplayer/README.md): an HTTP data source that reads
 * over an OkHttp call factory. A position or length asks for a byte range; a server that answers a range with
 * the whole body (200) has the bytes before the position skipped. A status outside 2xx fails the open with
 * InvalidResponseCodeException, a connection failure with an HttpDataSourceException.
 */
class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val defaultRequestProperties: Map<String, String>,
) : BaseDataSource(true), HttpDataSource {

    class Factory(private val callFactory: Call.Factory) : HttpDataSource.Factory {
        private var userAgent: String? = null
        private var transferListener: TransferListener? = null
        private val defaultRequestProperties = HashMap<String, String>()

        fun setUserAgent(userAgent: String?): Factory = apply { this.userAgent = userAgent }

        fun setTransferListener(transferListener: TransferListener?): Factory = apply { this.transferListener = transferListener }

        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): Factory = apply {
            this.defaultRequestProperties.clear()
            this.defaultRequestProperties.putAll(defaultRequestProperties)
        }

        override fun createDataSource(): OkHttpDataSource =
            OkHttpDataSource(callFactory, userAgent, HashMap(defaultRequestProperties)).also { source ->
                transferListener?.let { source.addTransferListener(it) }
            }
    }

    private val requestProperties = HashMap<String, String>()
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var bytesLeft = C.LENGTH_UNSET.toLong()

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)
        // Unlike ExoPlayer's class, which sends Accept-Encoding: identity when the data spec does
        // not allow gzip, this stub adds no such header, so OkHttp may request and unzip a gzip
        // body.
        val request = Request.Builder().url(dataSpec.uri.toString())
        (defaultRequestProperties + requestProperties + dataSpec.httpRequestHeaders).forEach { (name, value) -> request.header(name, value) }
        userAgent?.let { request.header("User-Agent", it) }
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else (dataSpec.position + dataSpec.length - 1).toString()
            request.header("Range", "bytes=${dataSpec.position}-$end")
        }
        if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            request.post((dataSpec.httpBody ?: ByteArray(0)).toRequestBody())
        }
        val response = try {
            callFactory.newCall(request.build()).execute()
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        this.response = response
        val body = response.body!!
        // Unlike ExoPlayer's class, which answers a 416 for a position equal to the document size
        // with an opened, empty source, this stub fails every non-2xx answer, 416 included.
        if (!response.isSuccessful) {
            val bytes = try {
                body.bytes()
            } catch (e: IOException) {
                ByteArray(0)
            }
            val headers = response.headers.toMultimap()
            closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(response.code, response.message, null, headers, dataSpec, bytes)
        }
        val stream = body.byteStream()
        this.stream = stream
        // A server that ignored the range sends the whole body: skip to the position.
        val skip = if (response.code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        try {
            var left = skip
            while (left > 0) {
                val skipped = stream.skip(left)
                if (skipped <= 0) throw HttpDataSourceException(dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, HttpDataSourceException.TYPE_OPEN)
                left -= skipped
            }
        } catch (e: IOException) {
            closeQuietly()
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        val contentLength = body.contentLength()
        bytesLeft = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength != -1L -> contentLength - skip
            else -> C.LENGTH_UNSET.toLong()
        }
        transferStarted(dataSpec)
        return bytesLeft
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesLeft == 0L) return C.RESULT_END_OF_INPUT
        val toRead = if (bytesLeft == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), bytesLeft).toInt()
        val read = try {
            stream!!.read(buffer, offset, toRead)
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec!!, HttpDataSourceException.TYPE_READ)
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        if (bytesLeft != C.LENGTH_UNSET.toLong()) bytesLeft -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = response?.request?.url?.toString()?.let { Uri.parse(it) }

    override fun getResponseCode(): Int = response?.code ?: -1

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }

    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }

    override fun close() {
        if (response != null) {
            closeQuietly()
            transferEnded()
        }
    }

    private fun closeQuietly() {
        response?.close()
        response = null
        stream = null
    }
}
