/*
 * Shows a photo with its saved marks and the mark being drawn, inside a canvas that can zoom and
 * pan, and turns pointer gestures into new marks. Zoom, pan and the mark in progress are local
 * state of the composable. A one-pointer drag builds that mark in image pixel coordinates. On
 * release the mark goes to the state's add, or for text its point goes to onTextRequested. Two or
 * more pointers drop the mark in progress and change zoom and pan instead. Drawing maps image
 * coordinates to the screen with one translate and scale, and drawPhotoMark paints each mark with
 * line widths tied to the photo width.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import com.garnelio.robot.pipecrawler.R
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Interactive photo annotation stage. A single pointer draws a mark with the
 * current tool; two or more pointers zoom and pan the photo. Pen dragging uses
 * raw pointer events.
 */
@Composable
fun PhotoAnnotationView(
    state: PhotoAnnotationState,
    tool: PhotoTool,
    ink: Color,
    enabled: Boolean,
    onTextRequested: (Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    val photo = state.photo
    val bitmap = remember(photo) { photo.asImageBitmap() }
    var stageSize by remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan go back to the fitted view whenever the photo or the stage size changes,
    // because the pan limits depend on both.
    var zoom by remember(photo, stageSize) { mutableFloatStateOf(1f) }
    var pan by remember(photo, stageSize) { mutableStateOf(Offset.Zero) }
    var active by remember(state) { mutableStateOf<PhotoMark?>(null) }
    // The gesture coroutine only restarts when its keys change, and onTextRequested is not a key,
    // so it reads the latest callback through this holder.
    val onTextRequestedState = rememberUpdatedState(onTextRequested)
    val description = stringResource(R.string.photo_edit_canvas)

    // Fit is the single scale that shows the whole photo. A 1000x500 stage and a 2000x2000 photo
    // give min(0.5, 0.25) = 0.25. It is 0 until the first size arrives.
    val fit = min(
        stageSize.width / photo.width.toFloat(),
        stageSize.height / photo.height.toFloat(),
    )
    val imageSize = Offset(photo.width.toFloat(), photo.height.toFloat())
    val viewportSize = Offset(stageSize.width.toFloat(), stageSize.height.toFloat())

    Canvas(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { stageSize = it }
            .semantics(mergeDescendants = false) { contentDescription = description }
            .pointerInput(state, tool, ink, enabled, stageSize) {
                // Before layout the fit is 0 and no point can be mapped, so no gesture handler is
                // installed.
                if (!enabled || fit <= 0f) return@pointerInput
                awaitEachGesture {
                    val first = awaitFirstDown(requireUnconsumed = false)
                    // Reverses the drawing transform (screen = topLeft + image * scale) and clamps
                    // the result to the photo. With fit 0.25, zoom 1, no pan and the stage above,
                    // topLeft is (250, 0), so screen (500, 250) maps to image (1000, 1000).
                    fun imagePointFor(position: Offset): Offset {
                        val scale = fit * zoom
                        val currentTopLeft =
                            (viewportSize - imageSize * scale) / 2f + pan
                        val raw = (position - currentTopLeft) / scale
                        return Offset(
                            raw.x.coerceIn(0f, imageSize.x),
                            raw.y.coerceIn(0f, imageSize.y),
                        )
                    }
                    // The first point is left unclamped on purpose: a press outside the photo
                    // starts no mark at all.
                    val firstRaw = (first.position -
                        ((viewportSize - imageSize * (fit * zoom)) / 2f + pan)) /
                        (fit * zoom)
                    if (firstRaw.x in 0f..imageSize.x && firstRaw.y in 0f..imageSize.y) {
                        // The point appears twice so that shape tools have both a start and an end
                        // from the first frame.
                        active = PhotoMark(tool, ink, listOf(firstRaw, firstRaw))
                    }
                    first.consume()

                    // Once set, this stays set for the rest of the gesture, so lifting back to one
                    // finger after a pinch never resumes drawing.
                    var navigating = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // If another handler has already consumed a change in this event, the
                            // draft is thrown away and the gesture is treated as navigation.
                            if (event.changes.any { it.isConsumed }) {
                                active = null
                                navigating = true
                            }
                            val pointerCount = event.changes.count { it.pressed }
                            when {
                                pointerCount >= 2 -> {
                                    active = null
                                    val oldScale = fit * zoom
                                    // The total zoom stays between 1x and 5x of the fitted scale.
                                    val requestedZoom = (zoom * event.calculateZoom()).coerceIn(1f, 5f)
                                    val newScale = fit * requestedZoom
                                    val centroid = event.calculateCentroid(useCurrent = false)
                                    // With no previous pressed positions the centroid is
                                    // unspecified, and zoom and pan are left as they are.
                                    if (centroid.isSpecified) {
                                        val oldTopLeft =
                                            (viewportSize - imageSize * oldScale) / 2f + pan
                                        val movedCentroid = centroid + event.calculatePan()
                                        // Keeps the image point under the old centroid under the
                                        // moved centroid, then subtracts the centring term to turn
                                        // the top-left back into a pan. Zooming from 0.25 to 0.5
                                        // about (500, 250) on the 1000x500 stage gives newTopLeft
                                        // (0, -250). Minus the centring (0, -250), that leaves pan
                                        // (0, 0).
                                        val newTopLeft = movedCentroid -
                                            ((centroid - oldTopLeft) * (newScale / oldScale)) -
                                            ((viewportSize - imageSize * newScale) / 2f)
                                        // Pan may move each edge by at most half the overflow.
                                        // When the scaled photo is smaller than the viewport this
                                        // is 0, so the photo stays centred.
                                        val maxX = ((imageSize.x * newScale - viewportSize.x) / 2f)
                                            .coerceAtLeast(0f)
                                        val maxY = ((imageSize.y * newScale - viewportSize.y) / 2f)
                                            .coerceAtLeast(0f)
                                        pan = Offset(
                                            newTopLeft.x.coerceIn(-maxX, maxX),
                                            newTopLeft.y.coerceIn(-maxY, maxY),
                                        )
                                        // Zoom is assigned last because the pan above was worked
                                        // out from the old scale.
                                        zoom = requestedZoom
                                    }
                                    navigating = true
                                }
                                !navigating -> {
                                    // Only the pointer that started the gesture draws; other
                                    // single pointers are ignored.
                                    val change = event.changes.firstOrNull { it.id == first.id }
                                    if (change != null) {
                                        val point = imagePointFor(change.position)
                                        // If the press began outside the photo, active is null and
                                        // the copy stays null.
                                        active = active?.copy(
                                            points = if (active?.tool == PhotoTool.PEN) {
                                                active!!.points + point
                                            } else {
                                                listOf(active!!.points.first(), point)
                                            },
                                        )
                                        if (!change.pressed) {
                                            active?.let { mark ->
                                                if (mark.tool == PhotoTool.TEXT) {
                                                    // A text mark is not stored here. The caller gets
                                                    // the clamped release point in image coordinates.
                                                    onTextRequestedState.value(point)
                                                } else {
                                                    state.add(mark)
                                                }
                                            }
                                            active = null
                                        }
                                    }
                                }
                            }
                            // Consuming every change keeps other handlers from reacting to this
                            // gesture.
                            event.changes.forEach { it.consume() }
                            if (event.changes.none { it.pressed }) break
                        }
                    } finally {
                        // This also clears the draft when the gesture is cancelled, for example
                        // when a key change restarts pointerInput.
                        active = null
                    }
                }
            },
    ) {
        // The check is written as a negation so that a NaN fit, from a zero-sized photo or stage,
        // also skips drawing.
        if (!(fit > 0f)) return@Canvas
        val scale = fit * zoom
        val topLeft = (viewportSize - imageSize * scale) / 2f + pan
        withTransform({
            translate(topLeft.x, topLeft.y)
            scale(scale, scale, pivot = Offset.Zero)
        }) {
            // Clipping to the photo keeps wide strokes near the edges from spilling onto the
            // letterbox.
            clipRect(0f, 0f, imageSize.x, imageSize.y, ClipOp.Intersect) {
                drawImage(bitmap)
                // Saved marks are drawn first, with the mark in progress on top.
                state.marks.forEach { drawPhotoMark(it, photo.width) }
                active?.let { drawPhotoMark(it, photo.width) }
            }
        }
    }
}

/**
 * The line width is in image pixels: 1/400 of the photo width, but at least 2. A 4000-pixel-wide
 * photo gives 10. Rectangles and ellipses use the box spanned by the first and last points, so a
 * drag in any direction works.
 */
internal fun DrawScope.drawPhotoMark(mark: PhotoMark, imageWidth: Int) {
    val width = (imageWidth / 400f).coerceAtLeast(2f)
    val stroke = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val start = mark.points.first()
    val end = mark.points.last()
    val topLeft = Offset(min(start.x, end.x), min(start.y, end.y))
    val size = Size(abs(end.x - start.x), abs(end.y - start.y))
    when (mark.tool) {
        // Draws a polyline through the points in order.
        PhotoTool.PEN -> Path().apply {
            moveTo(start.x, start.y)
            mark.points.drop(1).forEach { lineTo(it.x, it.y) }
        }.also { drawPath(it, mark.color, style = stroke) }
        PhotoTool.RECTANGLE -> drawRect(mark.color, topLeft, size, style = stroke)
        PhotoTool.ELLIPSE -> drawOval(mark.color, topLeft, size, style = stroke)
        PhotoTool.ARROW -> {
            drawLine(mark.color, start, end, width, StrokeCap.Round)
            // The head is two lines from the end back along the shaft, turned by ±0.5 radians,
            // each six line widths long.
            val angle = atan2(end.y - start.y, end.x - start.x)
            val head = width * 6f
            listOf(-0.5f, 0.5f).forEach { spread ->
                val theta = angle + spread
                drawLine(
                    mark.color,
                    end,
                    end - Offset(cos(theta), sin(theta)) * head,
                    width,
                    StrokeCap.Round,
                )
            }
        }
        // Text uses a platform Paint sized at eight line widths. The start point is the baseline
        // of the first line, and each further line sits one font spacing lower.
        PhotoTool.TEXT -> {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = mark.color.toArgb()
                textSize = width * 8f
            }
            drawIntoCanvas { canvas ->
                mark.text.lines().forEachIndexed { index, text ->
                    canvas.nativeCanvas.drawText(
                        text,
                        start.x,
                        start.y + paint.fontSpacing * index,
                        paint,
                    )
                }
            }
        }
    }
}
