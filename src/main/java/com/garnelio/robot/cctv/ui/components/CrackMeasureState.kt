/*
 * Holds the Compose-observable state for measuring a crack on a still image against two laser
 * marks, and moves through the CrackMeasureStep stages. The caller first places the two handles on
 * the laser marks and calls captureLaserPoints, which freezes them as basePoints. The same handles
 * are then moved onto the crack, and measureCrack passes both point pairs and the laser distance
 * to PipeMeasureUtil, appending each accepted value to results. Dragging a handle after a
 * measurement gives it a new label so that successive segments stay distinct, and undoLastResult
 * rolls the handles, labels and value back to the previous result.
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
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import java.util.Locale
import java.util.Vector

internal class CrackMeasureState {
    var step by mutableStateOf(CrackMeasureStep.WAITING_LASER)
        private set
    var bmp by mutableStateOf<Bitmap?>(null)
        private set
    var imgW by mutableIntStateOf(1920)
        private set
    var imgH by mutableIntStateOf(1080)
        private set
    /**
     * Two handle positions in image pixels; the code indexes 0 and 1 directly, so the list must
     * keep exactly two entries.
     */
    val handles = mutableStateListOf(Offset.Zero, Offset.Zero)
    val results = mutableStateListOf<CrackMeasureResult>()

    /**
     * Empty until captureLaserPoints runs; hasLaserPoints and measureCrack both require exactly
     * two entries.
     */
    private var basePoints by mutableStateOf<List<Offset>>(emptyList())
    private var laserDistanceMm by mutableFloatStateOf(0f)

    /**
     * Numbers shown beside the two handles; nextHandleLabel is the next unused number handed out
     * when a handle is relabelled.
     */
    private val handleLabels = mutableStateListOf(1, 2)
    private var nextHandleLabel by mutableIntStateOf(3)
    var draggingIndex by mutableIntStateOf(-1)
        internal set
    /**
     * Limits relabelling to once per drag gesture.
     */
    private var dragChangedLabel by mutableStateOf(false)
        /**
         * Crack handles of the first result, kept so that undoing every result can put the handles
         * back there.
         */
        private var firstMeasureHandles by mutableStateOf<List<Offset>>(emptyList())

    var resultMm by mutableFloatStateOf(0f)
        private set

    val hasLaserPoints: Boolean
        get() = basePoints.size == 2

    val hasResults: Boolean
        get() = results.isNotEmpty()

    val resultText: String
        get() = results.lastOrNull()?.text ?: String.format(Locale.US, "%.2fmm", resultMm)

    val resultSummaryText: String
        get() {
            if (results.isEmpty()) return ""
            // One result gives "<a>mm"; two give "<a>+<b>=<sum>mm", where the sum is taken from
            // the raw values.
            val parts = results.map { formatMeasureValue(it.valueMm.toDouble()) }
            return if (parts.size == 1) {
                "${parts.first()}mm"
            } else {
                "${parts.joinToString("+")}=${formatMeasureValue(results.sumOf { it.valueMm.toDouble() })}mm"
            }
        }

    val laserDistanceText: String
        get() = if (laserDistanceMm > 0f) "${laserDistanceMm}mm" else ""

    fun setBitmap(bitmap: Bitmap) {
        // A null copy leaves every field unchanged.
        val safeBitmap = bitmap.safeMeasureCopy() ?: return
        clearBitmap()
        bmp = safeBitmap
        imgW = safeBitmap.width
        imgH = safeBitmap.height
        // Runs after imgW and imgH are updated, so the handles are placed relative to the new
        // image size.
        reset()
    }

    fun clearBitmap() {
        bmp.recycleMeasureCopy()
        bmp = null
    }

    fun captureLaserPoints(distanceMm: Float) {
        // The list is copied, so later handle moves do not alter the laser reference.
        basePoints = handles.toList()
        laserDistanceMm = distanceMm
        results.clear()
        resetHandleLabels()
        firstMeasureHandles = emptyList()
        resultMm = 0f
        step = CrackMeasureStep.WAITING_CRACK
    }

    fun measureCrack(laserDistanceMm: Float): Boolean {
        if (basePoints.size != 2 || laserDistanceMm <= 0f) return false
        val currentCrack = handles.toList()
        if (isSameMeasurePoint(currentCrack[0], currentCrack[1])) return false
        if (isSameMeasurePoint(basePoints[0], basePoints[1])) return false
        val lastResult = results.lastOrNull()
        // Measuring the same points with the same labels again is rejected, so a duplicate entry
        // is not appended.
        if (lastResult != null && lastResult.isSameMeasure(currentCrack, handleLabels)) return false
        val laser = Vector<Point>().apply {
            add(basePoints[0].toMeasurePoint())
            add(basePoints[1].toMeasurePoint())
        }
        val crack = Vector<Point>().apply {
            add(currentCrack[0].toMeasurePoint())
            add(currentCrack[1].toMeasurePoint())
        }
        // The laser distance is truncated toward zero, so 12.9f is passed as 12.
        resultMm = PipeMeasureUtil.iniPipeMeasure()
            .measureCrackLength(laser, crack, laserDistanceMm.toInt())
            .toFloat()
        if (!isValidMeasureFloat(resultMm)) return false
        // This snapshot is taken once, on the first recorded result only.
        if (results.isEmpty()) {
            firstMeasureHandles = currentCrack
        }
        results.add(
            CrackMeasureResult(
                start = currentCrack[0],
                end = currentCrack[1],
                valueMm = resultMm,
                firstPointIndex = handleLabels[0],
                secondPointIndex = handleLabels[1]
            )
        )
        step = CrackMeasureStep.RESULT
        return true
    }

    fun undoLastResult(): Boolean {
        if (results.isEmpty()) return false
        results.removeAt(results.lastIndex)
        val lastResult = results.lastOrNull()
        if (lastResult == null) {
            // Handles move back only if a first measurement was recorded.
            firstMeasureHandles.takeIf { it.size == 2 }?.let { lastCrack ->
                handles[0] = lastCrack[0]
                handles[1] = lastCrack[1]
            }
            resetHandleLabels()
            resultMm = 0f
            step = CrackMeasureStep.WAITING_CRACK
        } else {
            handles[0] = lastResult.start
            handles[1] = lastResult.end
            handleLabels[0] = lastResult.firstPointIndex
            handleLabels[1] = lastResult.secondPointIndex
            // Recomputed from the remaining results; if those used labels 1, 2 and 3, the next
            // label is 4.
            nextHandleLabel = nextLabelAfterResults()
            resultMm = lastResult.valueMm
            step = CrackMeasureStep.RESULT
        }
        draggingIndex = -1
        dragChangedLabel = false
        return true
    }

    fun reset() {
        // For 1920x1080 the handles start at (806.4, 378) and (1113.6, 378).
        handles[0] = Offset(imgW * 0.42f, imgH * 0.35f)
        handles[1] = Offset(imgW * 0.58f, imgH * 0.35f)
        basePoints = emptyList()
        results.clear()
        laserDistanceMm = 0f
        resetHandleLabels()
        firstMeasureHandles = emptyList()
        resultMm = 0f
        draggingIndex = -1
        dragChangedLabel = false
        step = CrackMeasureStep.WAITING_LASER
    }

    fun startDraggingHandle(index: Int) {
        draggingIndex = index
        dragChangedLabel = false
    }

    fun updateDraggingPoint(point: Offset) {
        val index = draggingIndex
        // A draggingIndex of -1 means no drag is in progress.
        if (index !in 0..1) return
        val oldPoint = handles[index]
        val imagePoint = Offset(
            point.x.coerceIn(0f, imgW.toFloat()),
            point.y.coerceIn(0f, imgH.toFloat())
        )
        // A move that counts as the same point is ignored, so it cannot trigger a relabel.
        if (isSameMeasurePoint(oldPoint, imagePoint)) return
        handles[index] = imagePoint
        // The first move of a handle after a measurement gives it a fresh label.
        val last = results.lastOrNull()
        val measuredLabel = if (index == 0) last?.firstPointIndex else last?.secondPointIndex
        // After a result with labels 1 and 2, dragging handle 0 shows 3 and advances
        // nextHandleLabel to 4.
        if (last != null && !dragChangedLabel && handleLabels[index] == measuredLabel) {
            handleLabels[index] = nextHandleLabel
            nextHandleLabel++
            dragChangedLabel = true
        }
    }

    internal fun basePointAt(index: Int): Offset? = basePoints.getOrNull(index)

    internal fun handleLabelAt(index: Int): String {
        // Before the laser is captured, the labels are always 1 and 2 by position.
        val custom = if (hasLaserPoints) handleLabels.getOrNull(index) else null
        return (custom ?: index + 1).toString()
    }

    private fun resetHandleLabels() {
        handleLabels[0] = 1
        handleLabels[1] = 2
        nextHandleLabel = 3
    }

    private fun nextLabelAfterResults(): Int {
        return results
            .flatMap { listOf(it.firstPointIndex, it.secondPointIndex) }
            .maxOrNull()
            ?.plus(1)
            ?: 3
    }

    /**
     * Coordinates are truncated to whole pixels.
     */
    private fun Offset.toMeasurePoint(): Point = Point(x.toInt(), y.toInt())
}
