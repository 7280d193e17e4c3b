/*
 * Feeds hand-built camera frames to QrAnalyzer and checks that a QR code's text reaches the
 * callback once. It also checks that every frame is closed. frame() builds ImageProxy and
 * PlaneProxy objects with java.lang.reflect.Proxy; they answer only the methods read here and
 * count each close().
 */
package com.garnelio.robot.cctv.ui.components

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrAnalyzerTest {

    /**
     * Shared by every frame built in a test, so it totals the close() calls across all of them.
     */
    private var closed = 0

    /** A camera frame whose Y plane holds [luma] rows of [width] pixels, each row padded to [rowStride]. */
    private fun frame(luma: (Int, Int) -> Int, width: Int, height: Int, rowStride: Int): ImageProxy {
        // Bytes past width in each row are 0; with width 240 and stride 256, every row has 16
        // padding bytes, so a reader that ignored the stride would see skewed rows.
        val bytes = ByteArray(rowStride * height) { i -> if (i % rowStride < width) luma(i % rowStride, i / rowStride).toByte() else 0 }
        // Any other method returns null; the plane reports a pixel stride of 1, so luma bytes are
        // packed.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            when (m.name) { "getBuffer" -> ByteBuffer.wrap(bytes); "getRowStride" -> rowStride; "getPixelStride" -> 1; else -> null }
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy)
                "getWidth" -> width
                "getHeight" -> height
                "close" -> { closed++; null }
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun aQrFrameDeliversItsTextOnceAndEveryFrameIsClosed() {
        val key = "sk_live_7f3a9c"
        val matrix = QRCodeWriter().encode(key, BarcodeFormat.QR_CODE, 240, 240)
        // Dark modules become luma 0 and light ones 255.
        val qr = frame({ x, y -> if (matrix[x, y]) 0 else 255 }, 240, 240, rowStride = 256)
        val blank = frame({ _, _ -> 255 }, 240, 240, rowStride = 256)
        val results = mutableListOf<String>()
        val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.TRY_HARDER to true)) }
        val analyzer = QrAnalyzer(reader, AtomicBoolean(false), results::add)

        analyzer.analyze(blank)
        analyzer.analyze(qr)
        // The same code a second time must not reach results again.
        analyzer.analyze(qr)

        // Only one decode reached the callback: the blank frame gave nothing and the repeat was
        // dropped.
        assertEquals(listOf(key), results)
        // Three frames went in and all three were closed, including the blank one and the repeated
        // one.
        assertEquals(3, closed)
    }
}
