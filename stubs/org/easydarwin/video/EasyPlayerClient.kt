// Stand-in for the native EasyPlayer RTSP client (on no registry): draws a moving test pattern onto the given Surface and reports size and frames through the ResultReceiver.
package org.easydarwin.video

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.ResultReceiver
import android.view.Surface

class EasyPlayerClient(
    context: Context,
    key: String,
    private val surface: Surface,
    private val receiver: ResultReceiver,
) {
    @Volatile private var thread: Thread? = null

    fun start(url: String, flags: Int): Int {
        val worker = Thread({ play() }, "EasyPlayer $url")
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

    private fun play() {
        receiver.send(2, Bundle().apply {
            putInt("extra-video-width", WIDTH)
            putInt("extra-video-height", HEIGHT)
        })
        val paint = Paint().apply { color = Color.WHITE }
        var frame = 0
        while (thread === Thread.currentThread()) {
            try {
                val canvas = surface.lockCanvas(null)
                canvas.drawColor(Color.DKGRAY)
                val bar = canvas.width / 8f
                val x = frame * 8f % (canvas.width + bar) - bar
                canvas.drawRect(x, 0f, x + bar, canvas.height.toFloat(), paint)
                surface.unlockCanvasAndPost(canvas)
            } catch (e: Exception) {
                receiver.send(4, Bundle().apply { putString("event-msg", e.message) })
                return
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
