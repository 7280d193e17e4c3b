/*
 * Lets the user place points on a bitmap shown fitted and centred in the view, then shows and
 * exports the measured overlay. Points are kept in image pixel coordinates and are converted
 * through imageRect, viewToImage and imageToView, so the same points follow any change of view or
 * image size. Taps add points through the state object until it reaches RESULT. After that, drags
 * move existing points, and the canvas draws a guide circle, a horizontal line at the height of
 * the first point, and a percent label. saveToFile repeats the same layout with plain Android
 * Canvas calls to write a JPEG at a given view size.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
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
import com.garnelio.robot.cctv.ui.screens.main.dialog.measureGuideColor
import com.garnelio.robot.cctv.ui.screens.main.dialog.measurePointColor
import java.io.FileOutputStream
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Keeps one state object for as long as this call stays in the composition, so points and results
 * survive recomposition.
 */
@Composable
fun rememberWaterLevelMeasureState(): WaterLevelMeasureState {
    return remember { WaterLevelMeasureState() }
}

// 画面上の表示領域(view座標)と、bitmapのピクセル座標を相互変換
private fun imageRect(viewW: Float, viewH: Float, imgW: Int, imgH: Int): Rect {
    // For any zero or negative size it falls back to the whole view rect, which is empty when the
    // view has not been measured yet.
    if (imgW <= 0 || imgH <= 0 || viewW <= 0f || viewH <= 0f) return Rect(0f, 0f, viewW, viewH)
    val imgAspect = imgW.toFloat() / imgH.toFloat()
    val viewAspect = viewW / viewH
    // Fits the image inside the view and keeps its aspect ratio. For example, a 1000x500 view and
    // a 400x400 image give aspects 2 and 1. The first branch then gives 500x500, centred at left
    // 250 and top 0.
    val (drawW, drawH) = if (viewAspect >= imgAspect) {
        (viewH * imgAspect) to viewH
    } else {
        viewW to (viewW / imgAspect)
    }
    val left = (viewW - drawW) / 2f
    val top = (viewH - drawH) / 2f
    return Rect(left, top, left + drawW, top + drawH)
}

/**
 * Maps a view position to an image pixel and clamps it to 0..imgW and 0..imgH, both ends included.
 * With the rect above and a 400 px image, vx 500 gives (250/500)*400 = 200.
 */
private fun viewToImage(vx: Float, vy: Float, rect: Rect, imgW: Int, imgH: Int): Offset {
    if (rect.width <= 0f || rect.height <= 0f || imgW <= 0 || imgH <= 0) return Offset.Zero
    val ix = ((vx - rect.left) / rect.width * imgW).coerceIn(0f, imgW.toFloat())
    val iy = ((vy - rect.top) / rect.height * imgH).coerceIn(0f, imgH.toFloat())
    return Offset(ix, iy)
}

/**
 * This is the inverse of viewToImage, without clamping; it does not check the rect size.
 */
private fun imageToView(ix: Float, iy: Float, rect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgW <= 0 || imgH <= 0) return Offset.Zero
    return Offset(
        rect.left + ix / imgW * rect.width,
        rect.top + iy / imgH * rect.height
    )
}

@Composable
fun WaterLevelMeasure(
    state: WaterLevelMeasureState = rememberWaterLevelMeasureState(),
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(if (state.imgW > 0 && state.imgH > 0) state.imgW.toFloat() / state.imgH.toFloat() else 1f),
    onMeasurementConfirmed: ((Int) -> Unit)? = null,
    onMeasurementCancelled: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    // ドラッグでつかめる半径
    val grabRadiusPx = with(density) { 28.dp.toPx() }


    // 1回だけdensity変換する(毎フレーム再計算しない)
    val pointRadiusPx = with(density) { 10.dp.toPx() }
    val guideStrokePx = with(density) { 6.dp.toPx() }
    val lineStrokePx = with(density) { 2.dp.toPx() }
    val pointStrokePx = with(density) { 2.dp.toPx() }

    val textMeasurer = rememberTextMeasurer()

    // These are written from inside the Canvas draw block below; the change re-keys rect, so the
    // first frame works with an empty rect.
    var viewW by remember { mutableStateOf(0f) }
    var viewH by remember { mutableStateOf(0f) }

    // 画像座標→view座標の変換は fun imageToView() で行う
    // viewサイズ or 画像サイズが変わった時だけ矩形を再計算(毎フレーム計算しない)
    val rect by remember(viewW, viewH, state.imgW, state.imgH) {
        derivedStateOf { imageRect(viewW, viewH, state.imgW, state.imgH) }
    }

    Box(
        modifier = modifier
            .pointerInput(state) {
                // Drags act only in RESULT, and taps act only outside it, so the two detectors
                // never both handle a gesture.
                detectDragGestures(
                    onDragStart = { startOffset ->
                        if (state.measureState != WaterLevelState.RESULT) return@detectDragGestures
                        var index = -1
                        for (i in 0 until 3) {
                            val p = state.points[i] ?: continue
                            val pv = imageToView(p.x, p.y, rect, state.imgW, state.imgH)
                            if (hypot(startOffset.x - pv.x, startOffset.y - pv.y) <= grabRadiusPx) {
                                index = i
                                break
                            }
                        }
                        state.draggingIndex = index
                    },
                    onDrag = { change, _ ->
                        if (state.draggingIndex >= 0) {
                            // Clamping in viewToImage keeps a dragged point inside the image even
                            // when the finger leaves it.
                            val img = viewToImage(change.position.x, change.position.y, rect, state.imgW, state.imgH)
                            state.updateDraggingPoint(img)
                        }
                    },
                    onDragEnd = { state.draggingIndex = -1 },
                    onDragCancel = { state.draggingIndex = -1 },
                )
            }
            .pointerInput(state) {
                detectTapGestures { tap ->
                    if (state.measureState == WaterLevelState.RESULT) return@detectTapGestures

                    // 画像外のタップは無視
                    if (!rect.contains(tap)) return@detectTapGestures

                    val img = viewToImage(tap.x, tap.y, rect, state.imgW, state.imgH)
                    // The confirmation callback goes to addPoint, which decides when it is
                    // invoked.
                    state.addPoint(img, onMeasurementConfirmed)
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The measured canvas size goes into state, and this is what feeds the rect
            // computation above.
            viewW = size.width
            viewH = size.height

            // The whole bitmap is stretched into rect, which has the bitmap's aspect, so nothing
            // is distorted.
            state.bmp.safeForDraw()?.let { bmp ->
                val dstRect = RectF(rect.left, rect.top, rect.right, rect.bottom)
                val srcRect = android.graphics.Rect(0, 0, bmp.width, bmp.height)
                try {
                    drawContext.canvas.nativeCanvas.drawBitmap(bmp, srcRect, dstRect, null)
                } catch (e: Throwable) {
                    // bitmapの状態が不正な場合もクラッシュさせずスキップする
                    e.printStackTrace()
                }
            }

            // 結果表示(円・横棒・%テキスト)
            if (state.measureState == WaterLevelState.RESULT) {
                val c = state.circle
                if (c != null) {
                    val center = imageToView(c.cx, c.cy, rect, state.imgW, state.imgH)
                    // One factor is enough because rect keeps the image aspect. For example, a 500
                    // px wide rect over a 400 px image gives 1.25, so radius 40 is drawn at 50 px.
                    val scale = if (state.imgW > 0) rect.width / state.imgW else 1f
                    drawCircle(
                        color = measureGuideColor,
                        radius = c.r * scale,
                        center = center,
                        style = Stroke(width = guideStrokePx)
                    )

                    drawWaterLine(
                        state = state,
                        circle = c,
                        rect = rect,
                        strokeWidth = lineStrokePx
                    )

                    drawPercentLabel(
                        textMeasurer = textMeasurer,
                        center = center,
                        percent = state.waterLevelPercent
                    )
                }
            }

            // 入力点の描画
            for (i in 0 until 3) {
                val p = state.points[i] ?: continue
                val pv = imageToView(p.x, p.y, rect, state.imgW, state.imgH)
                drawCircle(
                    color = measurePointColor,
                    radius = pointRadiusPx,
                    center = pv
                )
                drawCircle(
                    color = Color.White,
                    radius = pointRadiusPx,
                    center = pv,
                    style = Stroke(width = pointStrokePx)
                )
            }
        }
    }
}

private fun DrawScope.drawWaterLine(
    state: WaterLevelMeasureState,
    circle: Circle,
    rect: Rect,
    strokeWidth: Float
) {
    // points[0] の高さで円と交わる水平線を引く
    val pp = state.points[0] ?: return
    // The half-length of the chord is sqrt(r² − dy²). With r 50 and dy 30 it is 40, so the line
    // runs from cx−40 to cx+40 at the point's height. If the point is above or below the circle,
    // nothing is drawn.
    val dy = pp.y - circle.cy
    val rSq = circle.r * circle.r - dy * dy
    if (rSq < 0f) return

    val halfDx = sqrt(rSq)
    val p1 = imageToView(circle.cx - halfDx, pp.y, rect, state.imgW, state.imgH)
    val p2 = imageToView(circle.cx + halfDx, pp.y, rect, state.imgW, state.imgH)

    drawLine(
        color = measurePointColor,
        start = p1,
        end = p2,
        strokeWidth = strokeWidth
    )
}

private fun DrawScope.drawPercentLabel(
    textMeasurer: TextMeasurer,
    center: Offset,
    percent: Int
) {
    // Text is measured first so the background box can be sized around it.
    val text = "$percent%"
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.W800
    )

    val textLayout = textMeasurer.measure(text, textStyle)
    val tw = textLayout.size.width.toFloat()
    val th = textLayout.size.height.toFloat()

    // The full padding goes on the left and right and half of it on the top and bottom, so the box
    // is wider than it is tall.
    val padding = 16.dp.toPx()
    val left = center.x - tw / 2f - padding
    val top = center.y - th / 2f - padding / 2f
    val right = center.x + tw / 2f + padding
    val bottom = center.y + th / 2f + padding / 2f

    drawRoundRect(
        color = measureDialogPanelColor,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        cornerRadius = CornerRadius(8.dp.toPx())
    )

    // Text is drawn after the box so it sits on top of it.
    drawText(
        textMeasurer = textMeasurer,
        text = text,
        topLeft = Offset(center.x - tw / 2f, center.y - th / 2f),
        style = textStyle
    )
}

// 計測結果を描き込んだview解像度の画像をJPEGで保存
fun WaterLevelMeasureState.saveToFile(filePath: String, viewWidth: Int, viewHeight: Int): Boolean {
    // It returns false without writing anything when there is no drawable bitmap or the target
    // size is not positive.
    val src = bmp.safeForDraw() ?: return false
    if (viewWidth <= 0 || viewHeight <= 0) return false

    // The same fit calculation as on screen is used, so overlay positions match a view of
    // viewWidth x viewHeight.
    val rect = imageRect(viewWidth.toFloat(), viewHeight.toFloat(), imgW, imgH)
    val scale = if (imgW > 0) rect.width / imgW else 1f

    // view解像度の保存用Bitmapへ描画
    val out = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val c = AndroidCanvas(out)

    val dstRect = RectF(rect.left, rect.top, rect.right, rect.bottom)
    val srcRect = android.graphics.Rect(0, 0, imgW, imgH)
    try {
        c.drawBitmap(src, srcRect, dstRect, null)
    } catch (e: Exception) {
        e.printStackTrace()
        out.recycle()
        return false
    }

    // Colours and sizes here are fixed pixel values, not theme colours or dp values, so strokes
    // and text do not scale with screen density.
    val circleColor = 0xFFFF0000.toInt()
    val pointColorPaint = Paint().apply {
        color = circleColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    val whitePaint = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f
        isAntiAlias = true
    }
    val guidePaint = Paint().apply {
        color = circleColor
        style = Paint.Style.STROKE
        strokeWidth = 6f
        isAntiAlias = true
    }

    val circle = this.circle
    val p = points
    if (circle != null) {
        // This is the same mapping as imageToView, written inline.
        val cx = rect.left + circle.cx * scale
        val cy = rect.top + circle.cy * scale
        c.drawCircle(cx, cy, circle.r * scale, guidePaint)

        // 横棒
        p[0]?.let { pp ->
            val dy = pp.y - circle.cy
            val rSq = circle.r * circle.r - dy * dy
            if (rSq >= 0f) {
                val halfDx = sqrt(rSq)
                val x1 = rect.left + (circle.cx - halfDx) * scale
                val x2 = rect.left + (circle.cx + halfDx) * scale
                val y = rect.top + pp.y * scale
                // Unlike the on-screen line, this uses the 6 px guide paint.
                c.drawLine(x1, y, x2, y, guidePaint)
            }
        }

        // %テキスト
        val text = "${waterLevelPercent}%"
        val textPaint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            textSize = 32f
            isFakeBoldText = true
            isAntiAlias = true
        }
        // The baseline is placed so the ascent–descent box is centred on cy. With ascent −30 and
        // descent 8 it sits at cy+11.
        val tw = textPaint.measureText(text)
        val metrics = textPaint.fontMetrics
        val th = metrics.descent - metrics.ascent

        // 背景
        val bgPaint = Paint().apply {
            // A translucent grey box with 12 px padding on every side sits behind the text.
            setARGB(180, 50, 50, 50)
            style = Paint.Style.FILL
        }
        c.drawRoundRect(
            RectF(
                cx - tw / 2f - 12f,
                cy - th / 2f - 12f,
                cx + tw / 2f + 12f,
                cy + th / 2f + 12f
            ),
            8f, 8f, bgPaint
        )
        c.drawText(text, cx - tw / 2f, cy - (metrics.ascent + metrics.descent) / 2f, textPaint)
    }

    // 入力点
    for (pi in p) {
        pi ?: continue
        val sx = rect.left + pi.x * scale
        val sy = rect.top + pi.y * scale
        c.drawCircle(sx, sy, 10f, pointColorPaint)
        c.drawCircle(sx, sy, 10f, whitePaint)
    }

    // view座標のJPEGとして保存
    return try {
        // The result of compress becomes the return value; an exception while opening or writing
        // gives false, and finally frees the bitmap in both cases.
        FileOutputStream(filePath).use { fos ->
            out.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        out.recycle()
    }
}
