/*
 * Draws a measuring overlay over a bitmap and lets taps add contour points stored in image pixel
 * coordinates; the same overlay can also be rendered off screen to a JPEG file. The composable
 * fits the image into the canvas with imageRect, then draws the bitmap, dashed guide rings, an
 * optional solid auxiliary ring, a closed outline through the loss points and a result label. Taps
 * inside the fitted rectangle pass through viewToImage into state.addLossPoint, and every drawn
 * position comes back through imageToView, so points stay aligned when the canvas is resized.
 * saveToFile repeats the drawing with android Paint at a caller-chosen size and recycles its
 * bitmap on every path after creating it.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.screens.main.dialog.measureDialogPanelColor
import com.garnelio.robot.cctv.ui.screens.main.dialog.measurePointColor
import com.garnelio.robot.cctv.ui.screens.main.dialog.measureRingColor
import java.io.FileOutputStream

/**
 * 失损检测面板：点击调用 addLossPoint 添加损失轮廓点；hasResult 后显示结果文本。
 * 坐标转换：视图坐标 ↔ 实际图像坐标通过 imageRect/viewToImage/imageToView 处理。
 */
@Composable
fun LossAreaMeasure(
    state: LossAreaMeasureState,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(if (state.imgH > 0) state.imgW.toFloat() / state.imgH else 16 / 9f)
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val strokeGuide = with(density) { 5.dp.toPx() }
    val strokeAux = with(density) { 6.dp.toPx() }
    val strokeLoss = with(density) { 3.dp.toPx() }
    val pointSize = with(density) { 8.dp.toPx() }

    //画布尺寸，用于计算图片在画布中的显示区域
    var canW by remember { mutableStateOf(0f) }
    // Both start at 0, so before the first draw imageRect yields an empty rect and no tap is
    // accepted.
    var canH by remember { mutableStateOf(0f) }
    // Recomputed only when the canvas or image size changes.
    val imgRect = remember(canW, canH, state.imgW, state.imgH) { imageRect(canW, canH, state.imgW, state.imgH) }

    // Keyed on imgRect so the tap handler restarts with the current rect after a resize instead of
    // keeping a stale one in its closure.
    Box(modifier = modifier.pointerInput(state, imgRect) {
        detectTapGestures(onTap = { pt ->
            if (imgRect.contains(pt)) {
                //把手指落点的图片像素坐标 加入到 实际状态的lossPoints表中
                state.addLossPoint(viewToImage(pt, imgRect, state.imgW, state.imgH))
            }
        })
    }) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Writing the size here feeds imgRect on the next composition; unchanged sizes are
            // equal values, so mutableStateOf does not trigger another recomposition.
            canW = size.width
            canH = size.height
            val bitmapForDraw = state.bmp.safeForDraw()
            // 绘制底图
            if (bitmapForDraw != null) {
                // 源图像的矩形区域（整张位图）
                val src = android.graphics.Rect(0, 0, bitmapForDraw.width, bitmapForDraw.height)
                // 目标区域：图片在画布中的显示矩形
                var dst = RectF(imgRect.left, imgRect.top, imgRect.right, imgRect.bottom)
                // A failed bitmap draw is only logged, so the rings, points and label are still
                // drawn.
                runCatching {
                    // 绘制失败时打印堆栈
                    drawContext.canvas.nativeCanvas.drawBitmap(bitmapForDraw, src, dst, null)
                }.onFailure { it.printStackTrace() }
            }
            // Scale from image pixels to view pixels: a 1920 px wide image shown 960 px wide gives
            // 0.5, so a 200 px radius draws as 100 px; the fit keeps the aspect ratio, so the same
            // factor holds for y.
            val sx = if (state.imgW > 0) (imgRect.right - imgRect.left) / state.imgW else 1f
            // Falls back to 1.0 when there are no guide items.
            val maxR = state.guideItems.maxOfOrNull { it.r } ?: 1.0
            //画出所有引导圈，使用虚线
            for (g in state.guideItems) {
                // Guide radii are held to at least 1 px; the auxiliary ring below has no such
                // floor.
                drawCircle(
                    color = measureRingColor(g.r, maxR, 0.8f),
                    radius = (g.r.toFloat() * sx).coerceAtLeast(1f),
                    center = imageToView(Offset(g.x.toFloat(), g.y.toFloat()), imgRect, state.imgW, state.imgH),
                    style = Stroke(
                        width = strokeGuide,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 12f))
                    )
                )
            }
            // 画出辅助圈
            state.auxiliary?.let {
                drawCircle(
                    color = measureRingColor(it.r, maxR, 1f),
                    radius = (it.r.toFloat() * sx),
                    center = imageToView(Offset(it.x.toFloat(), it.y.toFloat()), imgRect, state.imgW, state.imgH),
                    style = Stroke(width = strokeAux)
                )
            }
            // 画出损失轮廓点之间的连线（首尾相连）
            if (state.lossPoints.size > 1) {
                // The (i + 1) % size index joins the last point back to the first, e.g. three
                // points draw 0-1, 1-2 and 2-0; with two points the same segment is drawn twice.
                for (i in state.lossPoints.indices) {
                    val a = imageToView(state.lossPoints[i], imgRect, state.imgW, state.imgH)
                    val b =
                        imageToView(state.lossPoints[(i + 1) % state.lossPoints.size], imgRect, state.imgW, state.imgH)
                    drawLine(color = measurePointColor, start = a, end = b, strokeWidth = strokeLoss)
                }
            }
            // 画出每一个点，带白色描边
            for (p in state.lossPoints) {
                val c = imageToView(p, imgRect, state.imgW, state.imgH)
                drawCircle(color = measurePointColor, radius = pointSize, center = c)
                // Drawn after the fill with the same radius, so the white ring outlines the dot.
                drawCircle(color = Color.White, radius = pointSize, center = c, style = Stroke(width = 1.5.dp.toPx()))
            }
            //画出结果文本
            if (state.hasResult) drawResultLabel(measurer, state.resultText, imgRect)
        }
    }
}

/**
 * Measures the text first so the panel fits it: text width plus two pads wide and text height plus
 * one pad high, with the text inset by pad and pad/2 so it sits centred inside. The panel is
 * anchored 24dp/20dp from the image rect's top-left.
 */
private fun DrawScope.drawResultLabel(
    textMeasurer: TextMeasurer,
    text: String,
    imgRect: Rect
) {
    val style = TextStyle(Color.White, 36.sp, FontWeight.ExtraBold)
    val result = textMeasurer.measure(text, style)
    val pad = 16.dp.toPx()
    drawRoundRect(
        color = measureDialogPanelColor,
        topLeft = Offset(imgRect.left + 24.dp.toPx(), imgRect.top + 20.dp.toPx()),
        size = Size(result.size.width + pad * 2, result.size.height + pad),
        cornerRadius = CornerRadius(8.dp.toPx())
    )
    drawText(textMeasurer, text, Offset(imgRect.left + 24.dp.toPx() + pad, imgRect.top + 20.dp.toPx() + pad / 2), style)
}
/**
 * Returns false with no drawable bitmap, a non-positive view size, a failed bitmap draw or a
 * failed write. Stroke widths, radii and text size here are raw pixels, not dp.
 */
fun LossAreaMeasureState.saveToFile(filePath: String, viewWidth: Int, viewHeight: Int): Boolean {
    val drawSrc = bmp.safeForDraw() ?: return false
    if (viewWidth <= 0 || viewHeight <= 0) return false
    val imgRect = imageRect(viewWidth.toFloat(), viewHeight.toFloat(), imgW, imgH)
    val drawBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(drawBitmap)
    try {
        // The source rect comes from imgW/imgH, whereas the composable uses the bitmap's own width
        // and height.
        canvas.drawBitmap(drawSrc, android.graphics.Rect(0, 0, imgW, imgH), RectF(imgRect.left, imgRect.top, imgRect.right, imgRect.bottom), null)
    } catch (e: Exception) {
        e.printStackTrace()
        // The bitmap is created by this function, so it is recycled here before the early return.
        drawBitmap.recycle()
        return false
    }
    val sx = if (imgW > 0) (imgRect.right - imgRect.left) / imgW else 1f
    val guidePaint = Paint().apply { strokeWidth = 7f; style = Paint.Style.STROKE; isAntiAlias = true; pathEffect = DashPathEffect(floatArrayOf(24f, 14f), 0f) }
    val maxR = guideItems.maxOfOrNull { it.r } ?: 1.0
    for (g in guideItems) {
        guidePaint.color = measureRingColor(g.r, maxR, 0.8f).toArgb()
        val c = imageToView(Offset(g.x.toFloat(), g.y.toFloat()), imgRect, imgW, imgH)
        canvas.drawCircle(c.x, c.y, g.r.toFloat() * sx, guidePaint)
    }
    auxiliary?.let {
        val c = imageToView(Offset(it.x.toFloat(), it.y.toFloat()), imgRect, imgW, imgH)
        val paint = Paint().apply { color = measureRingColor(it.r, maxR, 1f).toArgb(); strokeWidth = 8f; style = Paint.Style.STROKE; isAntiAlias = true }
        canvas.drawCircle(c.x, c.y, it.r.toFloat() * sx, paint)
    }
    val pointPaint = Paint().apply { color = android.graphics.Color.RED; style = Paint.Style.FILL; isAntiAlias = true }
    // Unlike the composable, this loop also runs for a single point: (0 + 1) % 1 is 0, which
    // yields a zero-length line plus the dot.
    for (i in lossPoints.indices) {
        val a = imageToView(lossPoints[i], imgRect, imgW, imgH)
        val b = imageToView(lossPoints[(i + 1) % lossPoints.size], imgRect, imgW, imgH)
        canvas.drawLine(a.x, a.y, b.x, b.y, Paint().apply { color = android.graphics.Color.rgb(230, 91, 100); strokeWidth = 4f; style = Paint.Style.STROKE; isAntiAlias = true })
        canvas.drawCircle(a.x, a.y, 9f, pointPaint)
    }
    // The y value is the text baseline, not its top.
    if (hasResult) canvas.drawText(resultText, imgRect.left + 32f, imgRect.top + 64f, Paint().apply { color = android.graphics.Color.YELLOW; textSize = 42f; isFakeBoldText = true; isAntiAlias = true })
    return try {
        // use closes the stream even when compress throws; the result is compress's own Boolean.
        FileOutputStream(filePath).use { drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        // Runs after success and failure alike, so the bitmap is always freed.
        drawBitmap.recycle()
    }
}

/**
 * Fits the image inside the view keeping its aspect ratio, centred: a 1000x500 view (ratio 2) with
 * a 1600x1200 image (ratio 1.33) gives h=500, w=666.7, left=166.7, top=0. Any non-positive size
 * returns the whole view rect.
 */
private fun imageRect(viewW: Float, viewH: Float, imgW: Int, imgH: Int): Rect {
    if (imgW <= 0 || imgH <= 0 || viewW <= 0f || viewH <= 0f) return Rect(0f, 0f, viewW, viewH)
    val img = imgW.toFloat() / imgH
    val view = viewW / viewH
    val w = if (view >= img) viewH * img else viewW
    val h = if (view >= img) viewH else viewW / img
    val l = (viewW - w) / 2f
    val t = (viewH - h) / 2f
    return Rect(l, t, l + w, t + h)
}

/**
 * Inverse of imageToView with the result clamped to the image bounds; in the example above a tap
 * at (500, 250) maps to (800, 600). A degenerate rect or image size gives Offset.Zero.
 */
private fun viewToImage(pt: Offset, imgRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgRect.width <= 0f || imgRect.height <= 0f || imgW <= 0 || imgH <= 0) return Offset.Zero
    val x = ((pt.x - imgRect.left) / imgRect.width * imgW).coerceIn(0f, imgW.toFloat())
    val y = ((pt.y - imgRect.top) / imgRect.height * imgH).coerceIn(0f, imgH.toFloat())
    return Offset(x, y)
}

/**
 * The rect size is not checked: an empty rect maps every point to its top-left corner.
 */
private fun imageToView(pt: Offset, imgRect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgW <= 0 || imgH <= 0) return Offset.Zero
    return Offset(imgRect.left + pt.x / imgW * imgRect.width, imgRect.top + pt.y / imgH * imgRect.height)
}
