/*
 * Holds the Compose-observable state for measuring a loss area on a still pipe image. Slider
 * setters derive the circle radius, the front and after centre values and a horizontal ring
 * offset, then call updateGuidesAndCircle, which asks PipeMeasureUtil for guide points and an
 * auxiliary circle. Tapped points are stored in image pixel coordinates, and measure turns them
 * and the current radius into square metres. setBitmap has to come first, because until a bitmap
 * is set the guide and circle updates return early.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.alratia.pipemeasurelibrary.bean.Point
import com.alratia.pipemeasurelibrary.bean.Point2F
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.pipecrawler.utils.cameraInitTheta
import java.util.Locale
import java.util.Vector
import kotlin.math.roundToInt

class LossAreaMeasureState {

    var bmp: Bitmap? by mutableStateOf(null)
        private set

    /**
     * Defaults until setBitmap replaces them with the copied bitmap's size.
     */
    var imgW by mutableIntStateOf(1920)
        private set

    var imgH by mutableIntStateOf(1080)
        private set

    var circleR by mutableFloatStateOf(270f)
        private set

    var frontCentre by mutableStateOf(0.0)
        private set

    var afterCentre by mutableStateOf(0.0)
        private set

    var ringOffsetX by mutableFloatStateOf(0f)
        private set

    /**
     * Slider position in 0..10, where 5 means no shift (see updateRingOffset).
     */
    private var ringOffsetProgress = 5f

    var resultAreaM2 by mutableFloatStateOf(0f)
        private set

    var hasResult by mutableStateOf(false)
        private set

    val lossPoints: SnapshotStateList<Offset> = mutableStateListOf<Offset>()

    private var guides by mutableStateOf<Vector<Point2F>>(Vector())

    private var auxiliaryCircle: Point2F? by mutableStateOf(null)

    val resultText: String get() = String.format(Locale.US, "%.2f㎡", resultAreaM2)

    fun setBitmap(bitmap: Bitmap) {
        // Works on a private copy. If the source is recycled or copying fails, the earlier state
        // stays as it was.
        val safeBitmap = bitmap.safeMeasureCopy() ?: return
        // Recycles the previous copy before the new one replaces it.
        clearBitmap()
        bmp = safeBitmap
        imgW = safeBitmap.width
        imgH = safeBitmap.height
        // For example, an image 1080 high gives a radius of 270, the same as the default.
        circleR = imgH.toFloat() / 4f
        updateRingOffset()
        updateGuidesAndCircle()
    }

    fun clearBitmap() {
        bmp.recycleMeasureCopy()
        bmp = null
    }

    fun setRadiusProgress(progress: Float) {
        val clamped = progress.coerceIn(0f, 10f)
        val circleStep = 0.8f
        // Progress 0..10 maps to 2..10, so the radius spans imgH/10 to imgH/2. For example,
        // progress 5 on an image 1080 high gives 6 * 54 = 324.
        val realRadius = clamped * circleStep + 2f
        circleR = (imgH / 2f / 10f * realRadius).coerceAtLeast(1f)
        updateGuidesAndCircle()
    }

    fun setFrontProgress(progress: Float) {
        val clamped = progress.coerceIn(0f, 10f)
        // Maps 0..10 to 4..6 and then to a centre value in -0.2..0.2. Progress 5 gives 5.0 and a
        // centre of 0.
        val realValue = 4.0 + clamped * 0.2
        frontCentre = realValue * 2.0 / 10.0 - 1.0
        updateGuidesAndCircle()
    }

    fun setAfterProgress(progress: Float) {
        val clamped = progress.coerceIn(0f, 10f)
        val realValue = 4.0 + clamped * 0.2
        afterCentre = realValue * 2.0 / 10.0 - 1.0
        updateGuidesAndCircle()
    }

    fun setRingOffsetProgress(progress: Float) {
        ringOffsetProgress = progress.coerceIn(0f, 10f)
        updateRingOffset()
        updateGuidesAndCircle()
    }

    private fun updateRingOffset() {
        // Maps 0..10 to -1..1, so the shift is at most 10% of the image width either way. For
        // example, progress 7.5 on an image 1920 wide gives 0.5 * 192 = 96 px.
        val centeredRatio = (ringOffsetProgress - 5f) / 5f
        ringOffsetX = imgW * 0.1f * centeredRatio
    }

    fun addLossPoint(point: Offset) {
        // Keeps points inside the image bounds. Any new point clears the flag for the previous
        // result, so measure has to run again.
        val clamped = Offset(
            x = point.x.coerceIn(0f, imgW.toFloat()),
            y = point.y.coerceIn(0f, imgH.toFloat())
        )
        lossPoints.add(clamped)
        hasResult = false
    }

    fun undoPoint() {
        if (lossPoints.isNotEmpty()) {
            lossPoints.removeAt(lossPoints.lastIndex)
            hasResult = false
        }
    }

    fun clearPoints() {
        lossPoints.clear()
        hasResult = false
        resultAreaM2 = 0f
    }

    /**
     * @return  true 表示成功；false 表示失败
     */
    fun measure(diameter: Double): Boolean {
        if (lossPoints.isEmpty()) return false

        val pipeMeasure = PipeMeasureUtil.iniPipeMeasure()
        val points = Vector<Point>().apply {
            // Coordinates are truncated to whole pixels.
            lossPoints.forEach { add(Point(it.x.toInt(), it.y.toInt())) }
        }
        // Uses the current circle radius in pixels together with the given diameter.
        val resultMm = pipeMeasure.measureAreaLoss(points, circleR.toDouble(), diameter)
        // Treats the value as mm², converts it to m² and rounds to two decimals. For example,
        // 1234567 becomes 1.234567, then 123.4567, then 123, then 1.23.
        resultAreaM2 = ((resultMm * 1e-6) * 100).roundToInt() / 100f
        hasResult = true
        return true
    }

    internal val guideItems: Vector<Point2F> get() = guides

    internal val auxiliary: Point2F? get() = auxiliaryCircle

    private fun updateGuidesAndCircle() {
        val bitmap = bmp ?: return
        val pipeMeasure = PipeMeasureUtil.iniPipeMeasure()
        // Guides come back in bitmap pixel space and are then shifted by the ring offset.
        val rawGuides = pipeMeasure.GenerateGuides(
            frontCentre, afterCentre, 10, 0.5,
            bitmap.width, bitmap.height, cameraInitTheta
        )
        guides = offsetGuides(rawGuides)
        val center = pipeMeasure.calculateCenter(
            circleR.toDouble(), 10, 0.5, bitmap.width, bitmap.height,
            cameraInitTheta, frontCentre, afterCentre
        )
        // Only x takes the ring offset and is clamped into the image width. The third field
        // carries the radius.
        auxiliaryCircle = Point2F(
            (center.x + ringOffsetX).coerceIn(0.0, bitmap.width.toDouble()),
            center.y,
            circleR.toDouble()
        )
        // Any change to the geometry invalidates the earlier result.
        hasResult = false
    }

    private fun offsetGuides(source: Vector<Point2F>): Vector<Point2F> {
        // With no shift, the library's vector is returned as it is; otherwise a shifted copy is
        // returned.
        if (ringOffsetX == 0f) return source
        val moved = Vector<Point2F>()
        source.forEach { point ->
            moved.add(Point2F(point.x + ringOffsetX, point.y, point.r))
        }
        return moved
    }

    companion object {
        private const val GUIDE_COUNT = 10
        private const val GUIDE_INTERVAL = 0.5
    }
}
