/*
 * Holds the Compose state for measuring local deformation of a pipe ring drawn over a bitmap.
 * Slider setters change the radius, the front and after centres and a horizontal ring offset, and
 * each then calls resetAuxiliaryPoints. That method gets a centre and guides from PipeMeasureUtil,
 * lays out 8 control points and 24 measure points on a circle, and clears any result. Dragging a
 * control point re-interpolates the measure points, while in fine-tune mode the measure points are
 * dragged directly. setBitmap must run first, because resetAuxiliaryPoints does nothing while bmp
 * is null.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.alratia.pipemeasurelibrary.bean.Point
import com.alratia.pipemeasurelibrary.bean.Point2F
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.pipecrawler.utils.cameraInitTheta
import java.util.Locale
import java.util.Vector
import kotlin.math.cos
import kotlin.math.sin

class DeformationMeasureState {

    var bmp by mutableStateOf<Bitmap?>(null)
        private set
    var imgW by mutableIntStateOf(1920)
        private set
    var imgH by mutableIntStateOf(1080)
        private set
    /**
     * The default 270 matches setBitmap's quarter-height rule for a 1080-pixel-high image.
     */
    var circleR by mutableIntStateOf(270)
        private set
    var frontCentre by mutableStateOf(0.0)
        private set
    var afterCentre by mutableStateOf(0.0)
        private set
    /**
     * Horizontal shift in image pixels applied to the ring centre and guides, within plus or minus
     * 10 percent of imgW.
     */
    var ringOffsetX by mutableFloatStateOf(0f)
        private set
    var resultPercent by mutableFloatStateOf(0f)
        private set
    var hasResult by mutableStateOf(false)
        private set
    var fineTuneEnabled by mutableStateOf(false)
        private set
    /**
     * -1 means no point is being dragged, and updateDraggingPoint ignores any index outside the
     * active list.
     */
    var draggingIndex by mutableIntStateOf(-1)
        internal set

    val points = mutableStateListOf<Offset>()
    private val controlPoints = mutableStateListOf<Offset>()
    private var guides by mutableStateOf(Vector<Point2F>())
    private var selectedRing by mutableStateOf<Point2F?>(null)
    /**
     * 5 is the midpoint of the 0..10 slider and gives a zero offset.
     */
    private var ringOffsetProgress = 5f

    val resultText: String
        get() = String.format(Locale.US, "%.0f%%", resultPercent)

    fun setBitmap(bitmap: Bitmap) {
        // A null copy returns before clearBitmap, so the previous bitmap and its points stay in
        // place.
        val measureBitmap = bitmap.safeMeasureCopy() ?: return
        clearBitmap()
        bmp = measureBitmap
        imgW = measureBitmap.width
        imgH = measureBitmap.height
        // For example, a 1080-pixel height gives a radius of 270.
        circleR = (imgH / 4f).toInt()
        updateRingOffset()
        resetAuxiliaryPoints()
    }

    fun clearBitmap() {
        bmp.recycleMeasureCopy()
        bmp = null
    }

    fun setRadiusProgress(progress: Float) {
        // The factor runs from 2 to 10, so the radius runs from imgH/10 to imgH/2: 108 to 540 for
        // a 1080-pixel height. coerceAtLeast keeps very small images at a radius of 1 or more.
        val factor = progress.coerceIn(0f, 10f) * 0.8f + 2f
        circleR = ((imgH / 2f) / 10f * factor).toInt().coerceAtLeast(1)
        resetAuxiliaryPoints()
    }

    fun setFrontProgress(progress: Float) {
        frontCentre = angleProgressToCentre(progress)
        resetAuxiliaryPoints()
    }

    fun setAfterProgress(progress: Float) {
        afterCentre = angleProgressToCentre(progress)
        resetAuxiliaryPoints()
    }

    fun setRingOffsetProgress(progress: Float) {
        ringOffsetProgress = progress.coerceIn(0f, 10f)
        updateRingOffset()
        resetAuxiliaryPoints()
    }

    private fun updateRingOffset() {
        // With imgW 1920, progress 0 gives -192, 5 gives 0 and 10 gives +192.
        val normalized = (ringOffsetProgress - 5f) / 5f
        ringOffsetX = imgW * 0.1f * normalized
    }

    // Maps a 0..10 slider value into the centre range used by the pipe measure library.
    private fun angleProgressToCentre(progress: Float): Double {
        // Progress 0 gives -0.2, 5 gives 0 and 10 gives 0.2.
        return (progress.coerceIn(0f, 10f) * 0.2 + 4.0) * 2.0 / 10.0 - 1.0
    }

    fun resetAuxiliaryPoints() {
        val sourceBitmap = bmp ?: return
        val measure = PipeMeasureUtil.iniPipeMeasure()
        val centre = measure.calculateCenter(
            circleR.toDouble(),
            GUIDE_COUNT,
            GUIDE_INTERVAL,
            sourceBitmap.width,
            sourceBitmap.height,
            cameraInitTheta,
            frontCentre,
            afterCentre
        )
        val generatedGuides = measure.GenerateGuides(
            frontCentre,
            afterCentre,
            GUIDE_COUNT,
            GUIDE_INTERVAL,
            sourceBitmap.width,
            sourceBitmap.height,
            cameraInitTheta
        )
        guides = offsetGuides(generatedGuides)
        // Only x takes the offset, clamped to the bitmap width, and y stays as calculated.
        val displayCentreX = (centre.x + ringOffsetX).coerceIn(0.0, sourceBitmap.width.toDouble())
        selectedRing = Point2F(displayCentreX, centre.y, circleR.toDouble())
        // Control points always sit on the fresh circle, and the measure points go on the circle
        // in fine-tune mode or are interpolated from the controls otherwise.
        updateCirclePoints(controlPoints, CONTROL_POINT_COUNT, displayCentreX, centre.y)
        if (fineTuneEnabled) {
            updateCirclePoints(points, POINT_COUNT, displayCentreX, centre.y)
        } else {
            syncMeasurePointsFromControls()
        }
        // Any change in geometry invalidates the last measurement.
        hasResult = false
        resultPercent = 0f
    }

    fun toggleFineTune() {
        // Toggling keeps the current point lists as they are and only ends any drag.
        fineTuneEnabled = !fineTuneEnabled
        draggingIndex = -1
        hasResult = false
    }

    fun updateDraggingPoint(p: Offset) {
        val index = draggingIndex
        // Clamping keeps dragged points inside the image bounds.
        val clamped = Offset(
            p.x.coerceIn(0f, imgW.toFloat()),
            p.y.coerceIn(0f, imgH.toFloat())
        )
        if (fineTuneEnabled) {
            if (index !in points.indices) return
            points[index] = clamped
        } else {
            if (index !in controlPoints.indices) return
            controlPoints[index] = clamped
            syncMeasurePointsFromControls()
        }
        hasResult = false
    }

    fun measure(): Boolean {
        // Points stay empty until a bitmap has been set and laid out.
        if (points.isEmpty()) return false

        val vector = Vector<Point>()
        // Coordinates are truncated to whole pixels.
        points.forEach { vector.add(Point(it.x.toInt(), it.y.toInt())) }
        // The library value is scaled by 100, so 0.12 becomes 12 and resultText shows "12%".
        resultPercent = (PipeMeasureUtil.iniPipeMeasure().measureLocalDeformation(vector, circleR.toDouble()) * 100f).toFloat()
        hasResult = true
        return true
    }

    internal fun guideItems(): Vector<Point2F> = guides

    internal fun controlItems(): List<Offset> = controlPoints

    internal fun editableItems(): List<Offset> = if (fineTuneEnabled) points else controlPoints

    internal fun selectedRingItem(): Point2F? = selectedRing

    private fun offsetGuides(source: Vector<Point2F>): Vector<Point2F> {
        // A zero offset returns the same vector without copying it.
        if (ringOffsetX == 0f) return source
        return Vector<Point2F>().apply {
            source.forEach { guide ->
                add(Point2F(guide.x + ringOffsetX, guide.y, guide.r))
            }
        }
    }

    private fun updateCirclePoints(
        targetPoints: MutableList<Offset>,
        pointCount: Int,
        centerX: Double,
        centerY: Double
    ) {
        targetPoints.clear()
        repeat(pointCount) { index ->
            val angle = Math.toRadians(360.0 / pointCount * index)
            val x = centerX + circleR * cos(angle)
            val y = centerY + circleR * sin(angle)
            targetPoints.add(
                Offset(
                    x.toFloat().coerceIn(0f, imgW.toFloat()),
                    y.toFloat().coerceIn(0f, imgH.toFloat())
                )
            )
        }
    }

    // Interpolates the measure points linearly along each segment between neighbouring control points.
    private fun syncMeasurePointsFromControls() {
        // This guard skips interpolation until resetAuxiliaryPoints has laid out all 8 control
        // points.
        if (controlPoints.size != CONTROL_POINT_COUNT) return

        points.clear()
        repeat(POINT_COUNT) { index ->
            val controlIndex = index / POINTS_PER_CONTROL_SEGMENT
            // With 3 points per segment, index 5 gives control 1 and t = 2/3, a point two thirds
            // of the way toward control 2.
            val t = (index % POINTS_PER_CONTROL_SEGMENT).toFloat() / POINTS_PER_CONTROL_SEGMENT
            val start = controlPoints[controlIndex]
            // The modulo closes the loop, so the segment after control 7 ends at control 0.
            val end = controlPoints[(controlIndex + 1) % CONTROL_POINT_COUNT]
            points.add(
                Offset(
                    start.x + (end.x - start.x) * t,
                    start.y + (end.y - start.y) * t
                )
            )
        }
    }

    companion object {
        private const val POINT_COUNT = 24
        private const val CONTROL_POINT_COUNT = 8
        /**
         * 24 / 8 = 3 measure points per segment, the first one on the control point itself.
         */
        private const val POINTS_PER_CONTROL_SEGMENT = POINT_COUNT / CONTROL_POINT_COUNT
        private const val GUIDE_COUNT = 10
        private const val GUIDE_INTERVAL = 0.5
    }
}
