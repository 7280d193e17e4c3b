/*
 * Compose-observable geometry of an ellipse laid over a captured image, used to measure how far it
 * departs from a circle. setBitmap stores a copy and centres a default ellipse on it. The setters,
 * translateCenter and resetEllipse then reshape it, and each one clears hasResult. measure turns
 * the axis radii into the percentage shown by resultText. clearBitmap must run when the image is
 * no longer shown so that the copy is released.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.garnelio.robot.cctv.ui.components.recycleMeasureCopy
import com.garnelio.robot.cctv.ui.components.safeMeasureCopy

import java.util.Locale

import kotlin.math.cos
import kotlin.math.sin

class EllipseMeasureState {
    var bmp by mutableStateOf<Bitmap?>(null)
        private set

    /**
     * These defaults describe a 1920x1080 frame until a bitmap is set.
     */
    var imgW by mutableIntStateOf(1920)
        private set
    var imgH by mutableIntStateOf(1080)
        private set

    var center by mutableStateOf(Offset(960f, 540f))
        private set
    var baseRadius by mutableFloatStateOf(270f)
        private set

    var xScale by mutableFloatStateOf(1f)
        private set
    var yScale by mutableFloatStateOf(1f)
        private set
    var rotationDegrees by mutableFloatStateOf(0f)
        private set

    var hasResult by mutableStateOf(false)
        private set
    var resultPercent by mutableFloatStateOf(0f)
        private set

    val xAxisRadius: Float
        get() = baseRadius * xScale

    val yAxisRadius: Float
        get() = baseRadius * yScale

    val resultText: String
        get() = "%.1f%%".format(Locale.US, resultPercent)

    fun setBitmap(bitmap: Bitmap) {
        // If the copy comes back null, the previous image and geometry stay unchanged.
        val copy = bitmap.safeMeasureCopy() ?: return
        // Releases the old copy before the new one replaces it.
        clearBitmap()
        bmp = copy
        imgW = copy.width
        imgH = copy.height
        // For 1920x1080 this gives a radius of 270 and a centre of (960, 540), the same as the
        // field defaults.
        baseRadius = minOf(imgW, imgH) / 4f
        center = Offset(imgW / 2f, imgH / 2f)
        xScale = 1f
        yScale = 1f
        rotationDegrees = 0f
        hasResult = false
        resultPercent = 0f
    }

    fun clearBitmap() {
        bmp.recycleMeasureCopy()
        bmp = null
    }

    fun setXProgress(progress: Float) {
        xScale = progress.progressToScale()
        hasResult = false
    }

    fun setYProgress(progress: Float) {
        yScale = progress.progressToScale()
        hasResult = false
    }

    // Maps progress 0..10 to -180..180 degrees
    fun setRotationProgress(progress: Float) {
        // Example: progress 7.5 gives (2.5 / 5) * 180 = 90 degrees, and progress 5 gives 0.
        rotationDegrees = ((progress.coerceIn(0f, 10f) - 5f) / 5f) * 180f
        hasResult = false
    }

    fun translateCenter(dx: Float, dy: Float) {
        // Clamping keeps the centre inside the image, so it can sit on an edge but never beyond
        // it.
        center = Offset(
            x = (center.x + dx).coerceIn(0f, imgW.toFloat()),
            y = (center.y + dy).coerceIn(0f, imgH.toFloat())
        )
        hasResult = false
    }

    fun resetEllipse() {
        baseRadius = minOf(imgW, imgH) / 4f
        center = Offset(imgW / 2f, imgH / 2f)
        xScale = 1f
        yScale = 1f
        rotationDegrees = 0f
        hasResult = false
        resultPercent = 0f
    }

    fun isInsideEllipse(imagePoint: Offset): Boolean {
        val rx = xAxisRadius
        val ry = yAxisRadius
        // A zero or negative axis contains no points.
        if (rx <= 0f || ry <= 0f) return false

        val dx = imagePoint.x - center.x
        val dy = imagePoint.y - center.y
        // Rotating by minus the ellipse angle puts the point in the ellipse's own axes, and the
        // standard ellipse test is then applied.
        val angle = Math.toRadians((-rotationDegrees).toDouble())
        val localX = dx * cos(angle) - dy * sin(angle)
        val localY = dx * sin(angle) + dy * cos(angle)
        val nx = localX / rx
        val ny = localY / ry
        return nx * nx + ny * ny <= 1.0
    }

    fun measure(): Boolean {
        // Example: radii 324 and 216 give axes 648 and 432, so the result is (648 - 432) / 648 *
        // 100 = 33.3%.
        val longAxis = 2f * maxOf(xAxisRadius, yAxisRadius)
        val shortAxis = 2f * minOf(xAxisRadius, yAxisRadius)
        if (longAxis <= 0f) return false
        resultPercent = ((longAxis - shortAxis) / longAxis) * 100f
        hasResult = true
        return true
    }

    // Maps progress 0..10 to scale 0.2..1.8
    private fun Float.progressToScale(): Float {
        // Progress 0 gives 0.2, progress 5 gives 1.0 and progress 10 gives 1.8, so the midpoint
        // matches the default scale.
        return this.coerceIn(0f, 10f) * 0.16f + 0.2f
    }
}
