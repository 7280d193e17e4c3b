// Stand-in for the native EasyPlayer RTSP client (on no registry): holds a TCP link to the stream's host and port (554 unless given) and, while the link is up, draws a moving test pattern onto the given Surface and reports size and frames through the ResultReceiver; a refused or dropped link is a stream error.
package org.easydarwin.video

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.ResultReceiver
import android.view.Surface
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI

class EasyPlayerClient(
    context: Context,
    key: String,
    private val surface: Surface,
    private val receiver: ResultReceiver,
) {
    @Volatile private var thread: Thread? = null

    fun start(url: String, flags: Int): Int {
        val worker = Thread({ play(url) }, "EasyPlayer $url")
        thread = worker
        worker.start()
        return 0
    }

    fun stop() {
        val worker = thread ?: return
        thread = null
        worker.interrupt()
        worker.join()
    }

    private fun play(url: String) {
        val link = try {
            val uri = URI(url)
            Socket().apply {
                connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 554), 2000)
                soTimeout = 1
            }
        } catch (e: Exception) {
            return fail(e.message)
        }
        link.use { stream(it) }
    }

    private fun fail(message: String?) = receiver.send(4, Bundle().apply { putString("event-msg", message) })

    /** Whether the server has closed the link. */
    private fun dropped(link: Socket): Boolean = try {
        link.getInputStream().read() < 0
    } catch (_: SocketTimeoutException) {
        false
    } catch (_: Exception) {
        true
    }

    private fun stream(link: Socket) {
        receiver.send(2, Bundle().apply {
            putInt("extra-video-width", WIDTH)
            putInt("extra-video-height", HEIGHT)
        })
        val paint = Paint().apply { color = Color.WHITE }
        var frame = 0
        while (thread === Thread.currentThread()) {
            if (dropped(link)) return fail("stream closed by ${link.inetAddress.hostAddress}")
            // A Surface with no native buffer here (the host's native graphics) gets no pattern,
            // but the stream's frames still count, as a decoder's would.
            if (surface.isValid) try {
                val canvas = surface.lockCanvas(null)
                canvas.drawColor(Color.DKGRAY)
                val bar = canvas.width / 8f
                val x = frame * 8f % (canvas.width + bar) - bar
                canvas.drawRect(x, 0f, x + bar, canvas.height.toFloat(), paint)
                surface.unlockCanvasAndPost(canvas)
            } catch (e: Exception) {
                return fail(e.message)
            }
            receiver.send(1, null)
            frame++
            try {
                Thread.sleep(40)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
    }
}
