/*
 * Draws a captured frame inside a canvas, keeping its aspect ratio and centring it, and overlays
 * guide rings, the selected ring and a closed outline of measure points. The user can drag the
 * editable points, and saveToFile repeats the same drawing onto an off-screen bitmap and writes it
 * out. Points and rings stay in image pixels on DeformationMeasureState. imageRect gives the
 * letterboxed area of the image in the view, and imageToView and viewToImage map between the two
 * spaces through that rect. A drag stores the index of the grabbed point on the state, sends each
 * move back in image pixels and resets the index to -1 when the gesture ends or is cancelled.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.garnelio.robot.cctv.ui.screens.main.dialog.measurePointColor
import com.garnelio.robot.cctv.ui.screens.main.dialog.measureRingColor
import java.io.FileOutputStream
import kotlin.math.hypot

/**
 * Deformation panel: guide rings, the selected ring and the measure points over the captured frame;
 * the editable points (controls, or every point in fine tune) are dragged in image pixels.
 */
@Composable
fun DeformationMeasure(state: DeformationMeasureState, modifier: Modifier = Modifier) {
    // Canvas size from the last draw. The first draw sees 0 x 0, so imageRect returns an empty
    // rect; writing the real size here recomposes with the proper letterbox.
    var canW by remember { mutableStateOf(0f) }
    var canH by remember { mutableStateOf(0f) }
    // Recomputed only when the canvas or image size changes.
    val imgRect = remember(canW, canH, state.imgW, state.imgH) { imageRect(canW, canH, state.imgW, state.imgH) }

    // Keyed on imgRect so the drag handler restarts with the current letterbox; a stale rect would
    // map drags to the wrong image pixels.
    Box(modifier = modifier.pointerInput(state, imgRect) {
        detectDragGestures(
            onDragStart = { start ->
                state.draggingIndex = state.editableItems().indexOfFirst {
                    val v = imageToView(it, imgRect, state.imgW, state.imgH)
                    // Hit test in view pixels: the point's view position must be within 28 dp of
                    // the touch.
                    hypot(start.x - v.x, start.y - v.y) <= 28.dp.toPx()
                }
            },
            onDrag = { change, _ -> state.updateDraggingPoint(viewToImage(change.position, imgRect, state.imgW, state.imgH)) },
            onDragEnd = { state.draggingIndex = -1 },
            onDragCancel = { state.draggingIndex = -1 }
        )
    }) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            canW = size.width
            canH = size.height
            // The bitmap is drawn only when safeForDraw yields one. A drawing failure is printed,
            // and the rings and points are still drawn.
            state.bmp.safeForDraw()?.let { bmp ->
                runCatching {
                    drawContext.canvas.nativeCanvas.drawBitmap(
                        bmp, android.graphics.Rect(0, 0, bmp.width, bmp.height),
                        RectF(imgRect.left, imgRect.top, imgRect.right, imgRect.bottom), null
                    )
                }.onFailure { it.printStackTrace() }
            }
            // Image-to-view scale for radii, taken from the width only because imageRect keeps the
            // aspect ratio. For example, a 1920 px image in a 960 px rect gives 0.5, so a 200 px
            // ring draws at radius 100.
            val sx = if (state.imgW > 0) imgRect.width / state.imgW else 1f
            // The largest guide radius is the reference measureRingColor shades each ring against;
            // it is 1.0 when there are no guides.
            val maxR = state.guideItems().maxOfOrNull { it.r } ?: 1.0
            for (g in state.guideItems()) {
                // Guide rings are dashed, and their radius is floored at 1 px so tiny rings stay
                // visible.
                drawCircle(
                    color = measureRingColor(g.r, maxR, 0.8f),
                    radius = (g.r.toFloat() * sx).coerceAtLeast(1f),
                    center = imageToView(Offset(g.x.toFloat(), g.y.toFloat()), imgRect, state.imgW, state.imgH),
                    style = Stroke(width = 5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 12f)))
                )
            }
            state.selectedRingItem()?.let {
                drawCircle(
                    color = measureRingColor(it.r, maxR, 1f),
                    radius = it.r.toFloat() * sx,
                    center = imageToView(Offset(it.x.toFloat(), it.y.toFloat()), imgRect, state.imgW, state.imgH),
                    style = Stroke(width = 6.dp.toPx())
                )
            }
            // Joins each point to the next and the last one back to the first, closing the
            // outline. A single point draws a zero-length line to itself, and an empty list draws
            // nothing, so the modulo never divides by zero.
            for (i in state.points.indices) {
                val a = imageToView(state.points[i], imgRect, state.imgW, state.imgH)
                val b = imageToView(state.points[(i + 1) % state.points.size], imgRect, state.imgW, state.imgH)
                drawLine(color = measurePointColor, start = a, end = b, strokeWidth = 3.dp.toPx())
            }
            // Handles are drawn only for points that can be dragged.
            for (p in state.editableItems()) {
                val c = imageToView(p, imgRect, state.imgW, state.imgH)
                drawCircle(color = measurePointColor, radius = 8.dp.toPx(), center = c)
                drawCircle(color = Color.White, radius = 8.dp.toPx(), center = c, style = Stroke(width = 1.5.dp.toPx()))
            }
        }
    }
}

/**
 * Renders the frame with the rings, the measure outline and the result at viewWidth x viewHeight and
 * writes it as a JPEG (quality 100); false without a drawable bitmap, a size, or on a write error.
 */
fun DeformationMeasureState.saveToFile(filePath: String, viewWidth: Int, viewHeight: Int): Boolean {
    val drawSrc = bmp.safeForDraw() ?: return false
    if (viewWidth <= 0 || viewHeight <= 0) return false
    // Same letterbox as on screen, but computed for the requested output size rather than for the
    // on-screen canvas.
    val imgRect = imageRect(viewWidth.toFloat(), viewHeight.toFloat(), imgW, imgH)
    val drawBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(drawBitmap)
    canvas.drawBitmap(drawSrc, android.graphics.Rect(0, 0, imgW, imgH), RectF(imgRect.left, imgRect.top, imgRect.right, imgRect.bottom), null)
    val sx = if (imgW > 0) imgRect.width / imgW else 1f
    val maxR = guideItems().maxOfOrNull { it.r } ?: 1.0
    // One paint is reused for every ring. The dash effect is set per guide and cleared for the
    // selected ring, so that ring draws solid.
    val ringPaint = Paint().apply { strokeWidth = 7f; style = Paint.Style.STROKE; isAntiAlias = true }
    for (g in guideItems()) {
        ringPaint.color = measureRingColor(g.r, maxR, 0.8f).toArgb()
        ringPaint.pathEffect = DashPathEffect(floatArrayOf(24f, 14f), 0f)
        val c = imageToView(Offset(g.x.toFloat(), g.y.toFloat()), imgRect, imgW, imgH)
        canvas.drawCircle(c.x, c.y, g.r.toFloat() * sx, ringPaint)
    }
    selectedRingItem()?.let {
        ringPaint.color = measureRingColor(it.r, maxR, 1f).toArgb()
        ringPaint.pathEffect = null
        val c = imageToView(Offset(it.x.toFloat(), it.y.toFloat()), imgRect, imgW, imgH)
        canvas.drawCircle(c.x, c.y, it.r.toFloat() * sx, ringPaint)
    }
    val linePaint = Paint().apply { color = measurePointColor.toArgb(); strokeWidth = 4f; isAntiAlias = true }
    for (i in points.indices) {
        val a = imageToView(points[i], imgRect, imgW, imgH)
        val b = imageToView(points[(i + 1) % points.size], imgRect, imgW, imgH)
        canvas.drawLine(a.x, a.y, b.x, b.y, linePaint)
        // Paint defaults to fill, so each vertex gets a solid 9 px dot.
        canvas.drawCircle(a.x, a.y, 9f, linePaint)
    }
    // The result text is placed 32 px right and 64 px down from the image's top-left corner, not
    // the view's.
    if (hasResult) canvas.drawText(resultText, imgRect.left + 32f, imgRect.top + 64f, Paint().apply { color = android.graphics.Color.YELLOW; textSize = 42f; isFakeBoldText = true; isAntiAlias = true })
    // Returns what compress reports. An exception while opening or writing the file gives false,
    // and finally recycles the off-screen bitmap in every case.
    return try {
        FileOutputStream(filePath).use { drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        drawBitmap.recycle()
    }
}

/**
 * Largest centred rect with the image's aspect ratio. Example: a 1000 x 500 view (ratio 2) and a
 * 1280 x 720 image (about 1.78); the view is wider, so h = 500 and w = 888.9, giving x from 55.6
 * to 944.4. Without sizes, the whole view is returned.
 */
private fun imageRect(viewW: Float, viewH: Float, imgW: Int, imgH: Int): Rect {
    if (imgW <= 0 || imgH <= 0 || viewW <= 0f || viewH <= 0f) return Rect(0f, 0f, viewW, viewH)
    val img = imgW.toFloat() / imgH
    val w = if (viewW / viewH >= img) viewH * img else viewW
    val h = if (viewW / viewH >= img) viewH else viewW / img
    return Rect((viewW - w) / 2f, (viewH - h) / 2f, (viewW + w) / 2f, (viewH + h) / 2f)
}

/**
 * Inverse of imageToView, and not clamped. With the rect above, view x 500 gives (500 - 55.6) /
 * 888.9 * 1280 = 640; touches outside the rect give coordinates outside the image. An empty rect
 * gives the origin.
 */
private fun viewToImage(pt: Offset, imgRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgRect.width <= 0f || imgRect.height <= 0f) return Offset.Zero
    return Offset((pt.x - imgRect.left) / imgRect.width * imgW, (pt.y - imgRect.top) / imgRect.height * imgH)
}

/**
 * Returns the view origin when the image size is unknown.
 */
private fun imageToView(pt: Offset, imgRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgW <= 0 || imgH <= 0) return Offset.Zero
    return Offset(imgRect.left + pt.x / imgW * imgRect.width, imgRect.top + pt.y / imgH * imgRect.height)
}
