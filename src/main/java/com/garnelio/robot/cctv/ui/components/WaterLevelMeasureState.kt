/*
 * Manages Compose snapshot state for measuring a water level by tapping three points on a still
 * image. Taps go through addPoint, which fills points in order and advances measureState. The
 * third tap fits a circle through the three points and turns the first point's y into a percentage
 * of that circle's height. While draggingIndex is set, updateDraggingPoint moves one point and
 * refits the circle. setBitmap and cancel both end in reset, which returns every field except the
 * image to its start value.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

/**
 * 水位测量状态管理
 */
class WaterLevelMeasureState {
    var measureState by mutableStateOf(WaterLevelState.WAITING_P1)
        private set

    /**
     * Always holds three slots, filled in tap order; a slot stays null until its tap arrives.
     */
    val points: SnapshotStateList<Offset?> = mutableStateListOf<Offset?>(null, null, null)

    var circle by mutableStateOf<Circle?>(null)
        private set

    var waterLevelPercent by mutableIntStateOf(0)
        private set

    /**
     * -1 means no point is being dragged; any other value must be 0, 1 or 2 to index points.
     */
    var draggingIndex by mutableIntStateOf(-1)
        internal set

    var bmp by mutableStateOf<Bitmap?>(null)
        private set

    /**
     * These defaults apply until setBitmap stores an image.
     */
    var imgW by mutableIntStateOf(1920)
        private set
    var imgH by mutableIntStateOf(1080)
        private set

    fun setBitmap(bmp: Bitmap) {
        // If safeMeasureCopy yields null, the call returns and the current image and points stay
        // as they are.
        val safeBitmap = bmp.safeMeasureCopy() ?: return
        clearBitmap()
        this.bmp = safeBitmap
        imgW = safeBitmap.width
        imgH = safeBitmap.height
        reset()
    }

    fun clearBitmap() {
        bmp.recycleMeasureCopy()
        bmp = null
    }

    fun setImagePath(path: String) {
        // With inScaled false, the decoded size is not scaled for screen density.
        val opt = BitmapFactory.Options().apply { inScaled = false }
        val decoded = BitmapFactory.decodeFile(path, opt) ?: return
        try {
            setBitmap(decoded)
        } finally {
            // The decoded bitmap is passed to recycleMeasureCopy even if setBitmap throws; state
            // keeps only what setBitmap stored.
            decoded.recycleMeasureCopy()
        }
    }

    fun addPoint(p: Offset, onConfirmed: ((Int) -> Unit)? = null) {
        when (measureState) {
            WaterLevelState.WAITING_P1 -> {
                points[0] = p
                measureState = WaterLevelState.WAITING_P2
            }
            WaterLevelState.WAITING_P2 -> {
                points[1] = p
                measureState = WaterLevelState.WAITING_P3
            }
            WaterLevelState.WAITING_P3 -> {
                points[2] = p
                computeCircle()
                // Collinear or nearly collinear points give no circle, so the state stays at
                // WAITING_P3 and the next tap replaces the third point.
                if (circle == null) return
                measureState = WaterLevelState.RESULT
                onConfirmed?.invoke(waterLevelPercent)
            }
            // Taps are ignored once a result exists; points can then change only by dragging or
            // reset.
            WaterLevelState.RESULT -> { }
        }
    }

    fun updateDraggingPoint(p: Offset) {
        val idx = draggingIndex
        if (idx < 0) return
        points[idx] = p
        // measureState is not changed here, so a drag never moves the flow between steps.
        computeCircle()
    }

    /** 确认测量结果并回调 */
    fun confirm(onConfirmed: ((Int) -> Unit)?) {
        if (measureState == WaterLevelState.RESULT) {
            onConfirmed?.invoke(waterLevelPercent)
        }
    }

    fun cancel(onCancelled: (() -> Unit)?) {
        reset()
        onCancelled?.invoke()
    }

    fun reset() {
        measureState = WaterLevelState.WAITING_P1
        points[0] = null
        points[1] = null
        points[2] = null
        circle = null
        waterLevelPercent = 0
        draggingIndex = -1
    }

    fun isReadyToConfirm() = measureState == WaterLevelState.RESULT

    private fun computeCircle() {
        val a = points[0] ?: return
        val b = points[1] ?: return
        val c = points[2] ?: return
        // The elvis return runs before the assignment, so a degenerate triangle keeps the previous
        // circle and percent.
        circle = circumcircle(a, b, c) ?: return
        // The water surface is taken from the first point's y, not from a fit.
        val waterY = a.y
        waterLevelPercent = computeWaterLevel(waterY, circle!!)
    }

    private fun computeWaterLevel(waterY: Float, c: Circle): Int {
        val chordHeight = c.r * 2f
        if (chordHeight <= 0f) return 0
        // 水位百分比：0% = 圆最低点(c.cy + c.r)，100% = 圆最高点(c.cy - c.r)
        val waterFromBottom = (c.cy + c.r) - waterY
        val pct = (waterFromBottom / chordHeight).coerceIn(0f, 1f)
        val raw = pct * 100f
        // Rounds to the nearest multiple of 5, for example raw 37.4 becomes 37, plus 2 is 39, and
        // 39 / 5 * 5 gives 35.
        return ((raw + 0.5f).toInt() + 2) / 5 * 5
    }

    private fun circumcircle(a: Offset, b: Offset, c: Offset): Circle? {
        val ax = a.x.toDouble()
        val ay = a.y.toDouble()
        val bx = b.x.toDouble()
        val by = b.y.toDouble()
        val cx = c.x.toDouble()
        val cy = c.y.toDouble()
        // d is zero when the three points are collinear, which leaves the centre undefined.
        val d = 2.0 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by))
        if (kotlin.math.abs(d) < 1e-6) return null
        val a2 = ax * ax + ay * ay
        val b2 = bx * bx + by * by
        val c2 = cx * cx + cy * cy
        val x = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d
        val y = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d
        // The radius is the distance from the computed centre to point a.
        return Circle(x.toFloat(), y.toFloat(), hypot(ax - x, ay - y).toFloat())
    }
}
