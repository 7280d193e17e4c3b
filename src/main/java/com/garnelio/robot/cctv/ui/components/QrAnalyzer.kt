/*
 * Decodes the first QR code seen in camera frames by copying the luminance plane into a ZXing
 * source and running it through the reader. The shared AtomicBoolean gates delivery: once it is
 * set, later frames are closed without decoding, and onResult fires at most once. The frame is
 * closed on every path, as CameraX requires before it will hand over the next one.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 二维码分析器：从相机帧中提取 QR 代码内容。
 */
internal class QrAnalyzer(
    private val reader: MultiFormatReader,
    private val delivered: AtomicBoolean,
    private val onResult: (String) -> Unit
) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        // 已命中则快速跳过
        if (delivered.get()) {
            image.close()
            return
        }
        try {
            // 1. Y 平面（Planar 格式）
            val yPlane = image.planes[0]
            val yBuf   = yPlane.buffer
            val yArr   = ByteArray(yBuf.remaining())
            yBuf.get(yArr)
            // The row stride is passed as the data width, so padding bytes at the end of each row
            // lie outside the width used for cropping.
            val rowStride = yPlane.rowStride

            // 2. 构造 LuminanceSource
            val source = PlanarYUVLuminanceSource(
                yArr,         // yuvData
                rowStride,    // dataWidth
                image.height, // dataHeight
                0, 0,         // left, top
                image.width,  // width
                image.height, // height
                false         // reverseHorizontal
            )
            val binary = BinaryBitmap(HybridBinarizer(source))

            // 3. 解码
            val text: String? = try {
                reader.decodeWithState(binary)?.text
            } catch (_: NotFoundException) {
                null
            } finally {
                // Resets the reader after every attempt, so no state carries over into the next
                // frame.
                reader.reset()
            }

            // 4. 首次命中才回调
            if (text != null && delivered.compareAndSet(false, true)) {
                LogPlus.i("QR decoded: $text")
                onResult(text)
            }
        } catch (t: Throwable) {
            // Any other failure is logged and the frame is dropped, and analysis continues with
            // the next frame.
            LogPlus.w("QR decode error: ${t.message}")
        } finally {
            image.close()
        }
    }
}
