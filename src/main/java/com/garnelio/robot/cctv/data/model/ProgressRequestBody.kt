/*
 * Streams a file as an OkHttp request body. writeTo copies up to 8 KiB at a time from the file
 * into the sink's buffer and flushes after each read. It then reports the percentage sent so far.
 */
package com.garnelio.robot.cctv.data.model

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Streams [file] as the request body and reports the share sent so far in percent.
 */
class ProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType,
    private val onProgress: (Int) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, SEGMENT)
                // The source returns -1 at the end of the file, which ends the loop.
                if (read == -1L) break
                sent += read
                sink.flush()
                // Integer division truncates, so 4096 of 10000 bytes reports 40. An empty file
                // reports nothing.
                if (total > 0) onProgress((sent * 100 / total).toInt())
            }
        }
    }

    private companion object {
        const val SEGMENT = 8192L
    }
}
