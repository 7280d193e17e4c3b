/*
 * Wraps the start of a byte array as an OkHttp request body whose declared length equals what
 * writeTo sends. writeTo writes 8 KiB slices and flushes each one before the callback, so the
 * callback counts bytes already handed to the sink.
 */
package com.garnelio.robot.cctv.data.model

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Sends the first [length] bytes of [buffer] and reports each written slice's size in bytes.
 */
class ProgressPartRequestBody(
    private val buffer: ByteArray,
    private val length: Int,
    private val mediaType: MediaType,
    private val onBytes: (Long) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = length.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < length) {
            // For example, length 20000 gives slices of 8192, 8192 and 3616. Length 0 writes
            // nothing and never calls back.
            val count = minOf(SEGMENT, length - offset)
            sink.write(buffer, offset, count)
            sink.flush()
            offset += count
            onBytes(count.toLong())
        }
    }

    private companion object {
        const val SEGMENT = 8192
    }
}
