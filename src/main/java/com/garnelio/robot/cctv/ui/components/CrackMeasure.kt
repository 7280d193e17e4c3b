/*
 * Shows a bitmap with a reference line, measured segments and draggable numbered points on top,
 * and can render the same overlay into a JPEG file. All points are kept in image pixel
 * coordinates. imageRect fits the image into the view, and imageToView and viewToImage convert
 * between the two spaces, so touches and drawing agree whatever the view size. The Compose path
 * (CrackMeasure with the DrawScope helpers) and the export path (saveToFile with the
 * android.graphics.Canvas helpers) draw in the same layer order. The Compose path sizes things in
 * dp; the export path uses fixed raw pixel values.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect as AndroidRect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.screens.main.dialog.measureDialogPanelColor
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.hypot

/**
 * Cyan colour for the reference line drawn between basePointAt(0) and basePointAt(1), in both the
 * screen and the exported image.
 */
private val LaserLineColor = Color(0xFF75FFF1)
private val CrackLineColor = Color(0xFFFF5F6D)
/**
 * A dark translucent colour drawn under every line at a wider stroke, so the coloured line keeps
 * an outline on bright or busy frames.
 */
private val CrackShadowColor = Color(0xCC000000)
private val HandleFillColor = Color(0x88FFF36A)
private val DraggableHandleFillColor = Color(0xAA75FFF1)

/**
 * Locale.US forces '.' as the decimal separator, which the trimming below depends on. It formats
 * with two decimals and then strips trailing zeros and a bare dot: 3.10 gives "3.10", then "3.1";
 * 2.0 gives "2.00", then "2.", then "2".
 */
internal fun formatMeasureValue(value: Double): String =
    String.format(Locale.US, "%.2f", value)
        .trimEnd('0')
        .trimEnd('.')

/**
 * True only when exactly two points and two labels are given and both endpoints and both labels
 * match this result in order. Points are compared on whole-pixel coordinates, so a swapped start
 * and end counts as different.
 */
internal fun CrackMeasureResult.isSameMeasure(
    points: List<Offset>,
    labels: List<Int>
): Boolean =
    points.size == 2 &&
        labels.size == 2 &&
        isSameMeasurePoint(start, points[0]) &&
        isSameMeasurePoint(end, points[1]) &&
        firstPointIndex == labels[0] &&
        secondPointIndex == labels[1]

/**
 * The default modifier gives the box the image's aspect ratio so the letterbox in imageRect stays
 * small. It falls back to 16:9 while imgH is zero or negative.
 */
@Composable
internal fun CrackMeasure(
    state: CrackMeasureState,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(
            if (state.imgH > 0) state.imgW.toFloat() / state.imgH
            else 16f / 9f
        )
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // A touch must land within this radius of a handle's on-screen centre to pick it up. The
    // generous size helps on small handles.
    val hitRadiusPx = with(density) { 80.dp.toPx() }
    // The dragged point is kept above the finger so it stays visible.
    val dragFingerOffsetPx = with(density) { 64.dp.toPx() }
    val labelRadiusPx = with(density) { 12.dp.toPx() }
    val strokeWidthPx = with(density) { 7.dp.toPx() }
    val shadowWidthPx = with(density) { 12.dp.toPx() }
    // The box's measured size in pixels. It starts at zero, which makes imageRect return an empty
    // rect until the first onSizeChanged.
    var viewW by remember { mutableStateOf(0f) }
    var viewH by remember { mutableStateOf(0f) }
    // The on-screen rectangle the image occupies. It is recomputed only when the view or image
    // size changes, and it is shared by touch mapping and every draw call below.
    val rect = remember(viewW, viewH, state.imgW, state.imgH) {
        imageRect(viewW, viewH, state.imgW, state.imgH)
    }

    Box(
        modifier = modifier
            .onSizeChanged { size ->
                viewW = size.width.toFloat()
                viewH = size.height.toFloat()
            }
            .pointerInput(state, rect) {
                detectDragGestures(
                    onDragStart = { offset ->
                        // Pick the nearest handle within the hit radius, or none.
                        val idx = state.handles
                            .mapIndexed { idx, h ->
                                val v = imageToView(h, rect, state.imgW, state.imgH)
                                idx to hypot((offset.x - v.x).toDouble(), (offset.y - v.y).toDouble()).toFloat()
                            }
                            .filter { it.second <= hitRadiusPx }
                            .minByOrNull { it.second }
                            ?.first ?: -1
                        state.startDraggingHandle(idx)
                    },
                    onDragEnd = { state.draggingIndex = -1 },
                    onDragCancel = { state.draggingIndex = -1 },
                    onDrag = { change, _ ->
                        if (state.draggingIndex >= 0) {
                            // The finger position is shifted up by dragFingerOffsetPx before it is
                            // converted. viewToImage then clamps it to the image bounds, so a
                            // point cannot be dragged off the picture.
                            state.updateDraggingPoint(
                                viewToImage(
                                    Offset(
                                        change.position.x,
                                        change.position.y - dragFingerOffsetPx
                                    ),
                                    rect,
                                    state.imgW,
                                    state.imgH
                                )
                            )
                        }
                    }
                )
            }
    ) {
        // Layer order matters: bitmap, reference line, segment lines, segment endpoints, draggable
        // handles, then text. Labels and the summary come last so that no line or point covers
        // them.
        Canvas(modifier = Modifier.fillMaxSize()) {
            state.bmp.safeForDraw()?.let { bmp ->
                val src = AndroidRect(0, 0, bmp.width, bmp.height)
                val dst = RectF(rect.left, rect.top, rect.right, rect.bottom)
                // A failing drawBitmap is logged and skipped, so the overlay is still drawn over
                // an empty background and the frame does not crash.
                runCatching {
                    drawContext.canvas.nativeCanvas.drawBitmap(bmp, src, dst, null)
                }.onFailure { it.printStackTrace() }
            }

            // basePointAt may return null. drawMeasurementLine draws nothing in that case, so no
            // separate hasLaserPoints check is needed here.
            drawMeasurementLine(
                state.basePointAt(0),
                state.basePointAt(1),
                rect,
                state.imgW,
                state.imgH,
                LaserLineColor,
                strokeWidthPx,
                shadowWidthPx
            )

            state.results.forEach { result ->
                drawMeasurementLine(
                    result.start,
                    result.end,
                    rect,
                    state.imgW,
                    state.imgH,
                    CrackLineColor,
                    strokeWidthPx,
                    shadowWidthPx
                )
            }

            state.results.forEach { result ->
                drawMeasurePoint(
                    textMeasurer,
                    result.firstPointIndex.toString(),
                    result.start,
                    rect,
                    state.imgW,
                    state.imgH,
                    labelRadiusPx
                )
                drawMeasurePoint(
                    textMeasurer,
                    result.secondPointIndex.toString(),
                    result.end,
                    rect,
                    state.imgW,
                    state.imgH,
                    labelRadiusPx
                )
            }

            // The handle that matches draggingIndex is drawn enlarged with a halo; all other
            // handles use the normal size.
            state.handles.forEachIndexed { idx, handle ->
                drawMeasurePoint(
                    textMeasurer,
                    state.handleLabelAt(idx),
                    handle,
                    rect,
                    state.imgW,
                    state.imgH,
                    labelRadiusPx,
                    DraggableHandleFillColor,
                    idx == state.draggingIndex
                )
            }

            // Here the null base points fall back to Offset.Zero only to satisfy the non-null
            // parameters. The guard on hasLaserPoints means the text is drawn only when the points
            // are expected to exist.
            if (state.hasLaserPoints && state.laserDistanceText.isNotEmpty()) {
                drawMeasurementText(
                    textMeasurer,
                    state.laserDistanceText,
                    state.basePointAt(0) ?: Offset.Zero,
                    state.basePointAt(1) ?: Offset.Zero,
                    rect,
                    state.imgW,
                    state.imgH
                )
            }

            state.results.forEach { result ->
                drawMeasurementText(
                    textMeasurer,
                    result.text,
                    result.start,
                    result.end,
                    rect,
                    state.imgW,
                    state.imgH
                )
            }

            if (state.hasResults) {
                drawResultLabel(
                    textMeasurer,
                    state.resultSummaryText,
                    rect
                )
            }
        }
    }
}

/**
 * Renders the image and overlay at viewWidth by viewHeight pixels, the same layout the screen
 * uses, and writes it as a JPEG of quality 100. It returns false if no drawable bitmap is
 * available, the size is not positive, the bitmap draw fails, or writing fails; otherwise it
 * returns the result of compress.
 */
internal fun CrackMeasureState.saveToFile(filePath: String, viewWidth: Int, viewHeight: Int): Boolean {
    val bmp = this.bmp.safeForDraw() ?: return false
    if (viewWidth <= 0 || viewHeight <= 0) return false

    val rect = imageRect(
        viewWidth.toFloat(),
        viewHeight.toFloat(),
        imgW,
        imgH
    )
    // An off-screen bitmap the size of the view. Any area outside rect stays transparent and is
    // encoded by the JPEG compressor.
    val result = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(result)
    val src = AndroidRect(0, 0, imgW, imgH)
    val dest = RectF(rect.left, rect.top, rect.right, rect.bottom)

    try {
        canvas.drawBitmap(bmp, src, dest, null)
    } catch (e: Exception) {
        e.printStackTrace()
        // The off-screen bitmap is released on every exit path: here on a draw failure, and in the
        // finally block below otherwise.
        result.recycle()
        return false
    }

    // A 14px dark stroke drawn before each 8px coloured stroke. It gives the exported lines the
    // same outline the screen version gets from CrackShadowColor.
    val linePaint = Paint().apply {
        color = AndroidColor.argb(204, 0, 0, 0)
        strokeWidth = 14f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    val laserPaint = Paint().apply {
        color = LaserLineColor.toAndroidColor()
        strokeWidth = 8f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    val measurementPaint = Paint().apply {
        color = CrackLineColor.toAndroidColor()
        strokeWidth = 8f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    val handlePaint = Paint().apply {
        color = HandleFillColor.toAndroidColor()
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    val draggableHandlePaint = Paint().apply {
        color = DraggableHandleFillColor.toAndroidColor()
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    val handleTextPaint = Paint().apply {
        color = AndroidColor.BLACK
        textSize = 24f
        isFakeBoldText = true
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }

    // Each line is drawn twice, first with the wide shadow paint and then with the narrow coloured
    // paint, so the colour sits on top.
    canvas.drawAndroidLine(
        basePointAt(0),
        basePointAt(1),
        rect,
        imgW,
        imgH,
        linePaint
    )
    canvas.drawAndroidLine(
        basePointAt(0),
        basePointAt(1),
        rect,
        imgW,
        imgH,
        laserPaint
    )

    results.forEach { result ->
        canvas.drawAndroidLine(
            result.start,
            result.end,
            rect,
            imgW,
            imgH,
            linePaint
        )
        canvas.drawAndroidLine(
            result.start,
            result.end,
            rect,
            imgW,
            imgH,
            measurementPaint
        )
        canvas.drawAndroidMeasurePoint(
            handlePaint,
            handleTextPaint,
            result.firstPointIndex.toString(),
            result.start,
            rect,
            imgW,
            imgH
        )
        canvas.drawAndroidMeasurePoint(
            handlePaint,
            handleTextPaint,
            result.secondPointIndex.toString(),
            result.end,
            rect,
            imgW,
            imgH
        )
    }

    // The draggable handles are drawn after all segment endpoints, so they stay visible where
    // points overlap, as on screen.
    handles
        .forEachIndexed { idx, handle ->
            canvas.drawAndroidMeasurePoint(
                draggableHandlePaint,
                handleTextPaint,
                handleLabelAt(idx),
                handle,
                rect,
                imgW,
                imgH
            )
        }

    val textPaint = Paint().apply {
        color = AndroidColor.WHITE
        textSize = 42f
        isFakeBoldText = true
        isAntiAlias = true
    }
    val backgroundPaint = Paint().apply {
        color = AndroidColor.argb(170, 11, 18, 18)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    if (hasLaserPoints && laserDistanceText.isNotEmpty()) {
        canvas.drawAndroidMeasurementText(
            backgroundPaint,
            textPaint,
            laserDistanceText,
            basePointAt(0),
            basePointAt(1),
            rect,
            imgW,
            imgH
        )
    }

    results.forEach { result ->
        canvas.drawAndroidMeasurementText(
            backgroundPaint,
            textPaint,
            result.text,
            result.start,
            result.end,
            rect,
            imgW,
            imgH
        )
    }

    // The summary panel is inset 32px from the image's top-left corner. Its width is capped at the
    // image width minus 32px on each side.
    if (hasResults) {
        canvas.drawAndroidTextPanel(
            backgroundPaint,
            textPaint,
            resultSummaryText,
            left = rect.left + 32f,
            top = rect.top + 32f,
            maxWidth = rect.right - rect.left - 64f
        )
    }

    // use closes the stream even if compress throws. The finally block recycles the bitmap after
    // the result has been decided.
    return try {
        FileOutputStream(filePath).use { fos ->
            result.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        result.recycle()
    }
}

/**
 * Draws nothing when either endpoint is missing or the image or rect is empty. Otherwise it draws
 * the shadow stroke and then the coloured stroke between the converted points.
 */
private fun DrawScope.drawMeasurementLine(
    start: Offset?,
    end: Offset?,
    rect: Rect,
    imgW: Int,
    imgH: Int,
    color: Color,
    strokeWidth: Float,
    shadowWidth: Float
) {
    if (start == null || end == null || imgW <= 0 || imgH <= 0 ||
        rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f
    ) return

    val p1 = imageToView(start, rect, imgW, imgH)
    val p2 = imageToView(end, rect, imgW, imgH)
    drawLine(
        color = CrackShadowColor,
        start = p1,
        end = p2,
        strokeWidth = shadowWidth
    )
    drawLine(
        color = color,
        start = p1,
        end = p2,
        strokeWidth = strokeWidth
    )
}

private fun DrawScope.drawMeasurePoint(
    textMeasurer: TextMeasurer,
    text: String,
    point: Offset,
    rect: Rect,
    imgW: Int,
    imgH: Int,
    radius: Float,
    fillColor: Color = HandleFillColor,
    isActive: Boolean = false
) {
    if (imgW <= 0 || imgH <= 0 || rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f) return

    val center = imageToView(point, rect, imgW, imgH)
    // An active (dragged) point grows by 35%, and a translucent red halo at 1.85 times that radius
    // is drawn beneath it. Example: a 12dp radius becomes 16.2dp with a halo of about 30dp.
    val circleRadius = if (isActive) radius * 1.35f else radius
    if (isActive) {
        drawCircle(
            color = CrackLineColor.copy(alpha = 0.35f),
            radius = circleRadius * 1.85f,
            center = center
        )
    }
    drawCircle(
        color = fillColor,
        radius = circleRadius,
        center = center
    )
    // The black outer ring sits 18% outside the fill and the white inner ring sits on its edge.
    // This double ring keeps the point readable on both light and dark backgrounds.
    val outerRingRadius = circleRadius * 1.18f
    drawSegmentedPointRing(
        center = center,
        radius = outerRingRadius,
        color = Color.Black.copy(alpha = 0.88f),
        strokeWidth = (if (isActive) 3.6.dp else 2.8.dp).toPx()
    )
    drawSegmentedPointRing(
        center = center,
        radius = circleRadius,
        color = Color.White.copy(alpha = 0.82f),
        strokeWidth = (if (isActive) 2.dp else 1.4.dp).toPx()
    )

    val style = TextStyle(
        color = Color.Black,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    // The label is measured first so its box can be centred on the point; drawText alone only
    // takes a top-left corner.
    val layoutResult = textMeasurer.measure(text, style)
    drawText(
        textMeasurer = textMeasurer,
        text = text,
        topLeft = Offset(
            center.x - layoutResult.size.width / 2f,
            center.y - layoutResult.size.height / 2f
        ),
        style = style
    )
}

// Draws a ring split into four arcs with gaps between them.
private fun DrawScope.drawSegmentedPointRing(
    center: Offset,
    radius: Float,
    color: Color,
    strokeWidth: Float
) {
    val topLeft = Offset(center.x - radius, center.y - radius)
    val size = Size(radius * 2f, radius * 2f)
    // Four 66° arcs spaced 90° apart leave 24° gaps. For example, the arc from 12° ends at 78°,
    // and the next one starts at 102°.
    val sweepAngle = 66f
    listOf(12f, 102f, 192f, 282f).forEach { startAngle ->
        drawArc(
            color = color,
            startAngle = startAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = topLeft,
            size = size,
            style = Stroke(width = strokeWidth)
        )
    }
}

private fun DrawScope.drawMeasurementText(
    textMeasurer: TextMeasurer,
    text: String,
    start: Offset,
    end: Offset,
    rect: Rect,
    imgW: Int,
    imgH: Int
) {
    // A blank label, an empty image or a rect no wider or taller than 1px draws nothing.
    if (text.isBlank() || imgW <= 0 || imgH <= 0 || rect.right - rect.left <= 1f || rect.bottom - rect.top <= 1f) return

    val p1 = imageToView(start, rect, imgW, imgH)
    val p2 = imageToView(end, rect, imgW, imgH)

    val centerPoint = Offset((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold
    )
    val paddingWidth = 8.dp.toPx()
    // The label is shortened to fit inside the image width minus four paddings. The width is
    // clamped to at least 1, so fitToWidth always gets a positive limit.
    val safeText = textMeasurer.fitToWidth(
        text = text,
        textStyle = textStyle,
        maxWidth = (rect.right - rect.left - paddingWidth * 4f).coerceAtLeast(1f)
    )
    val textLayout = textMeasurer.measure(
        text = safeText,
        style = textStyle
    )
    val bgWidth = textLayout.size.width + paddingWidth * 2f
    val bgHeight = textLayout.size.height + paddingWidth
    // The panel is placed 12dp right of and 10dp above the segment's midpoint. It is then clamped
    // so it stays inside rect; when it is wider than rect, safeCoerceIn pins it to the left edge.
    val desiredLeft = safeCoerceIn(
        centerPoint.x + 12.dp.toPx(),
        rect.left,
        rect.right - bgWidth
    )
    val desiredTop = safeCoerceIn(
        centerPoint.y - bgHeight - 10.dp.toPx(),
        rect.top,
        rect.bottom - bgHeight
    )

    drawRoundRect(
        color = measureDialogPanelColor,
        topLeft = Offset(desiredLeft, desiredTop),
        size = Size(bgWidth, bgHeight),
        cornerRadius = CornerRadius(6.dp.toPx())
    )
    drawText(
        textMeasurer = textMeasurer,
        text = safeText,
        topLeft = Offset(
            desiredLeft + paddingWidth,
            desiredTop + paddingWidth / 2f
        ),
        style = textStyle
    )
}

/**
 * Draws the summary in a panel near the top-left of the image. The text is fitted to the image
 * width minus a 24dp margin on each side and the panel padding.
 */
private fun DrawScope.drawResultLabel(
    textMeasurer: TextMeasurer,
    text: String,
    rect: Rect
) {
    if (text.isBlank() || rect.right - rect.left <= 1f || rect.bottom - rect.top <= 1f) return

    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.ExtraBold
    )
    val paddingWidth = 16.dp.toPx()
    val maxTextWidth = rect.right - rect.left - 48.dp.toPx()
    val safeText = textMeasurer.fitToWidth(
        text = text,
        textStyle = textStyle,
        maxWidth = (maxTextWidth - paddingWidth * 2f).coerceAtLeast(1f)
    )
    val textLayout = textMeasurer.measure(
        text = safeText,
        style = textStyle
    )
    val bgWidth = textLayout.size.width + paddingWidth * 2f
    val bgHeight = textLayout.size.height + paddingWidth

    // The 24dp and 20dp insets are clamped to rect. A panel taller or wider than the image is
    // pinned to rect's top or left edge.
    val left = safeCoerceIn(
        rect.left + 24.dp.toPx(),
        rect.left,
        rect.right - bgWidth
    )
    val top = safeCoerceIn(
        rect.top + 20.dp.toPx(),
        rect.top,
        rect.bottom - bgHeight
    )

    drawRoundRect(
        color = measureDialogPanelColor,
        topLeft = Offset(left, top),
        size = Size(bgWidth, bgHeight),
        cornerRadius = CornerRadius(8.dp.toPx())
    )
    drawText(
        textMeasurer = textMeasurer,
        text = safeText,
        topLeft = Offset(left + paddingWidth, top + paddingWidth / 2f),
        style = textStyle
    )
}

// Shortens the text with a trailing ellipsis until it fits the given width.
private fun TextMeasurer.fitToWidth(
    text: String,
    textStyle: TextStyle,
    maxWidth: Float
): String {
    // A limit of 1px or less cannot hold any text, so only the ellipsis is returned.
    if (maxWidth <= 1f) return "..."

    val measured = measure(text, textStyle)
    // Text that fits, or that is a single character, is returned unchanged.
    if (measured.size.width <= maxWidth || text.length <= 1) return text

    // Tries prefixes from longest to shortest and returns the first one that fits with "...". The
    // first candidate is the whole text plus the ellipsis. Prefixes shorter than two characters
    // are never tried, so the fallback below is a bare "...".
    for (index in text.length downTo 2) {
        val candidate = "${text.substring(0, index)}..."
        if (measure(candidate, textStyle).size.width <= maxWidth) return candidate
    }

    return "..."
}

// Largest rectangle with the image's aspect ratio, centred in the view.
private fun imageRect(viewW: Float, viewH: Float, imgW: Int, imgH: Int): Rect {
    // With any zero or negative size, the whole view (clamped to non-negative) is used as the
    // rect.
    if (imgW <= 0 || imgH <= 0 || viewW <= 0f || viewH <= 0f) {
        return Rect(0f, 0f, viewW.coerceAtLeast(0f), viewH.coerceAtLeast(0f))
    }

    val imageRatio = imgW.toFloat() / imgH.toFloat()
    val viewRatio = viewW / viewH
    val width: Float
    val height: Float

    // A view wider than the image fills the height and centres horizontally; otherwise it fills
    // the width. Example: view 1000x500 and image 1600x1200 (ratio 1.33) give a height of 500, a
    // width of about 666.7, left about 166.7 and top 0.
    if (viewRatio >= imageRatio) {
        height = viewH
        width = height * imageRatio
    } else {
        width = viewW
        height = width / imageRatio
    }

    val left = (viewW - width) / 2f
    val top = (viewH - height) / 2f
    return Rect(left, top, left + width, top + height)
}

/**
 * The inverse of imageToView, with clamping. Example: with rect left 166.7, rect width 666.7 and
 * imgW 1600, a touch at x 500 maps to (333.3 / 666.7) * 1600 = 800. Touches outside rect are
 * clamped to the image edges.
 */
private fun viewToImage(point: Offset, rect: Rect, imgW: Int, imgH: Int): Offset {
    if (rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f || imgW <= 0 || imgH <= 0) {
        return Offset.Zero
    }

    val x = ((point.x - rect.left) / (rect.right - rect.left)) * imgW
    val y = ((point.y - rect.top) / (rect.bottom - rect.top)) * imgH
    return Offset(x.coerceIn(0f, imgW.toFloat()), y.coerceIn(0f, imgH.toFloat()))
}

/**
 * Scales an image-pixel point linearly into rect. It does not clamp, since stored points are
 * already in range when they come from viewToImage.
 */
private fun imageToView(point: Offset, rect: Rect, imgW: Int, imgH: Int): Offset {
    if (imgW <= 0 || imgH <= 0 || rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f) {
        return Offset.Zero
    }

    val x = rect.left + (point.x / imgW) * (rect.right - rect.left)
    val y = rect.top + (point.y / imgH) * (rect.bottom - rect.top)
    return Offset(x, y)
}

/**
 * The android.graphics counterpart of drawMeasurementLine. It draws one stroke with the given
 * paint, and the caller makes the shadow pass separately.
 */
private fun android.graphics.Canvas.drawAndroidLine(
    start: Offset?,
    end: Offset?,
    rect: Rect,
    imgW: Int,
    imgH: Int,
    paint: Paint
) {
    if (start == null || end == null || imgW <= 0 || imgH <= 0 ||
        rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f
    ) return

    val p1 = imageToView(start, rect, imgW, imgH)
    val p2 = imageToView(end, rect, imgW, imgH)

    drawLine(p1.x, p1.y, p2.x, p2.y, paint)
}

private fun android.graphics.Canvas.drawAndroidMeasurementText(
    bgPaint: Paint,
    textPaint: Paint,
    text: String,
    start: Offset?,
    end: Offset?,
    rect: Rect,
    imgW: Int,
    imgH: Int
) {
    if (text.isBlank() || start == null || end == null || imgW <= 0 || imgH <= 0 ||
        rect.right - rect.left <= 1f || rect.bottom - rect.top <= 1f
    ) return

    val p1 = imageToView(start, rect, imgW, imgH)
    val p2 = imageToView(end, rect, imgW, imgH)
    // Sizes here are raw pixels, so the exported label looks the same whatever the screen density.
    val paddingWidth = 14f
    val maxWidth = (rect.right - rect.left - paddingWidth * 4f).coerceAtLeast(1f)
    val safeText = textPaint.fitToWidth(text, maxWidth)
    val textWidth = textPaint.measureText(safeText)
    val bgHeight = textPaint.textSize + 16f
    // The panel is anchored 18px right of and 50px above the segment midpoint. It is then clamped
    // so that its full width, text plus two paddings, stays inside rect.
    val desiredLeft = (p1.x + p2.x) / 2f + 18f
    val desiredTop = (p1.y + p2.y) / 2f - 50f

    drawAndroidTextPanel(
        bgPaint,
        textPaint,
        safeText,
        left = safeCoerceIn(desiredLeft, rect.left, rect.right - textWidth - paddingWidth * 2f),
        top = safeCoerceIn(desiredTop, rect.top, rect.bottom - bgHeight),
        maxWidth = 900f
    )
}

private fun android.graphics.Canvas.drawAndroidTextPanel(
    bgPaint: Paint,
    textPaint: Paint,
    text: String,
    left: Float,
    top: Float,
    maxWidth: Float = 900f
) {
    if (text.isBlank()) return

    val paddingWidth = 14f
    // The text is fitted to maxWidth minus both paddings. Callers that already fitted it to a
    // tighter width see it unchanged.
    val safeText = textPaint.fitToWidth(text, (maxWidth - paddingWidth * 2f).coerceAtLeast(1f))
    val width = textPaint.measureText(safeText) + paddingWidth * 2f
    val height = textPaint.textSize + paddingWidth

    drawRoundRect(
        RectF(
            left,
            top,
            left + width,
            top + height
        ),
        10f,
        10f,
        bgPaint
    )
    // Android's drawText places text by its baseline, so top plus textSize puts the glyphs inside
    // the panel height of textSize plus padding.
    drawText(safeText, left + paddingWidth, top + textPaint.textSize, textPaint)
}

/**
 * Export version of drawMeasurePoint. It has a fixed 12px fill with 15px and 12px segmented rings
 * and no active state, because the export has no drag in progress.
 */
private fun android.graphics.Canvas.drawAndroidMeasurePoint(
    fillPaint: Paint,
    labelPaint: Paint,
    text: String,
    point: Offset,
    rect: Rect,
    imgW: Int,
    imgH: Int
) {
    if (imgW <= 0 || imgH <= 0 || rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f) return

    val center = imageToView(point, rect, imgW, imgH)

    drawCircle(
        center.x,
        center.y,
        12f,
        fillPaint
    )
    val outerRingPaint = Paint().apply {
        color = AndroidColor.argb(224, 0, 0, 0)
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    drawAndroidSegmentedRing(
        outerRingPaint,
        center,
        radius = 15f
    )
    val innerRingPaint = Paint().apply {
        color = AndroidColor.argb(209, 255, 255, 255)
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    drawAndroidSegmentedRing(
        innerRingPaint,
        center,
        radius = 12f
    )

    // Shift the baseline so the label is vertically centred on the point.
    val baseline = (labelPaint.descent() + labelPaint.ascent()) / 2f
    // ascent is negative, so (descent + ascent) / 2 is usually negative. Subtracting it moves the
    // baseline down until the text's visual middle sits on center.y.
    drawText(text, center.x, center.y - baseline, labelPaint)
}

private fun android.graphics.Canvas.drawAndroidSegmentedRing(
    paint: Paint,
    center: Offset,
    radius: Float
) {
    val rect = RectF(
        center.x - radius,
        center.y - radius,
        center.x + radius,
        center.y + radius
    )
    // Uses the same four 66° arcs with 24° gaps as drawSegmentedPointRing, so exported points
    // match the on-screen ones.
    val sweepAngle = 66f
    listOf(12f, 102f, 192f, 282f).forEach { startAngle ->
        drawArc(rect, startAngle, sweepAngle, false, paint)
    }
}

/**
 * Same shortening rule as TextMeasurer.fitToWidth, using Paint.measureText for the widths.
 */
private fun Paint.fitToWidth(text: String, maxWidth: Float): String {
    if (maxWidth <= 1f) return "..."

    if (measureText(text) <= maxWidth || text.length <= 1) return text

    for (index in text.length downTo 2) {
        val candidate = "${text.substring(0, index)}..."
        if (measureText(candidate) <= maxWidth) return candidate
    }

    return "..."
}

/**
 * Each channel is scaled from 0..1 to 0..255 and truncated. Example: an alpha of 0.8 gives 204.
 */
private fun Color.toAndroidColor(): Int =
    android.graphics.Color.argb(
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt()
    )

/**
 * Rejects NaN and both infinities. Coordinates derived from divisions by tiny rect sizes can
 * produce such values.
 */
internal fun isValidMeasureFloat(value: Float): Boolean =
    !(value.isNaN() || value == Float.POSITIVE_INFINITY || value == Float.NEGATIVE_INFINITY)

// Like coerceIn, but tolerates non-finite values and an empty range.
private fun safeCoerceIn(value: Float, minValue: Float, maxValue: Float): Float {
    // A non-finite min becomes 0, a non-finite max becomes the min, and a non-finite value becomes
    // the min. An inverted range returns the min instead of throwing, unlike coerceIn. Example:
    // safeCoerceIn(50, 10, 5) gives 10.
    val safeMin = if (isValidMeasureFloat(minValue)) minValue else 0f
    val safeMax = if (isValidMeasureFloat(maxValue)) maxValue else safeMin
    val input = if (isValidMeasureFloat(value)) value else safeMin
    if (safeMax < safeMin) return safeMin
    return input.coerceIn(safeMin, safeMax)
}

// Points count as the same when their whole-pixel coordinates match.
internal fun isSameMeasurePoint(a: Offset, b: Offset): Boolean =
    a.x.toInt() == b.x.toInt() && a.y.toInt() == b.y.toInt()
