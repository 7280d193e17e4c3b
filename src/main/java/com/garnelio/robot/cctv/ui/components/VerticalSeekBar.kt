/*
 * Two composables draw a seek bar on a Canvas and turn taps and drags into a progress value
 * between 0 and 1, which they report through callbacks. Each gesture handler reads the latest
 * callbacks and value through rememberUpdatedState, because its pointer-input block is keyed only
 * on enabled and is not restarted when the other parameters change. A tap reports once with
 * fromUser true and then finishes. A drag reports each move with fromUser false, then on end
 * repeats the last value with fromUser true and finishes, while a cancel only finishes. The thumb
 * is drawn from the value parameter, not from the gesture, so the caller must pass the reported
 * progress back in for the thumb to move.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun VerticalSeekBar(
    value: Float = 0.5f,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackColor: Color = Color.Black,
    thumbColor: Color = Color.White,
    onValueChangeFinished: ((progress: Float) -> Unit)? = null,
    onValueChange: (progress: Float, fromUser: Boolean) -> Unit
) {
    // These holders let the long-lived gesture coroutines below call the newest lambdas and read
    // the newest value without restarting the pointer input.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
    val currentValue by rememberUpdatedState(value)

    // When the bar is disabled, no pointer handlers are attached, so no callback can fire.
    val dragModifier = if (enabled) {
        Modifier
            .pointerInput(enabled) {
                // The top edge maps to 1 and the bottom edge to 0. A tap at y=50 on a 200px-tall
                // bar gives 1 - 0.25 = 0.75. A y outside the bounds is clamped first.
                detectTapGestures { offset ->
                    val progress = 1f - (offset.y / size.height).coerceIn(0f, 1f)
                    currentOnValueChange(progress, true)
                    currentOnValueChangeFinished?.invoke(progress)
                }
            }
            .pointerInput(enabled) {
                // This variable is shared by all the drag callbacks. It is reset to the current
                // value at each drag start, so a drag cancelled before any move finishes with the
                // value the caller last supplied.
                var latestProgress = currentValue
                // onDrag uses the absolute pointer position, not the drag delta, so the value
                // jumps to wherever the finger is.
                detectDragGestures(
                    onDragStart = {
                        latestProgress = currentValue
                    },
                    onDrag = { change, _ ->
                        latestProgress =
                            1f - (change.position.y / size.height).coerceIn(0f, 1f)
                        currentOnValueChange(latestProgress, false)
                    },
                    onDragEnd = {
                        currentOnValueChange(latestProgress, true)
                        currentOnValueChangeFinished?.invoke(latestProgress)
                    },
                    onDragCancel = {
                        currentOnValueChangeFinished?.invoke(latestProgress)
                    }
                )
            }
    } else {
        Modifier
    }

    // The caller's modifier comes first, so the size it sets is the area that both the gestures
    // and the Canvas use.
    Box(
        modifier = modifier.then(dragModifier),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // A disabled bar keeps its colours but draws them at half alpha.
            val activeTrackColor = if (enabled) trackColor else trackColor.copy(alpha = 0.5f)
            val activeThumbColor = if (enabled) thumbColor else thumbColor.copy(alpha = 0.5f)

            val centerX = size.width / 2
            val lineWidth = 4.dp.toPx()
            val circleRadius = 12.dp.toPx()
            val squareSize = 8.dp.toPx()
            val borderStrokeWidth = 3.dp.toPx()

            // The value is not clamped here. With value 0.25 on a 200px height, the thumb centre
            // is at y = 0.75 * 200 = 150.
            val thumbY = (1f - value) * size.height

            // Two small squares mark the top and bottom ends of the track, centred on the track
            // line.
            drawRect(
                color = activeTrackColor,
                topLeft = Offset(centerX - squareSize / 2, 0f),
                size = Size(squareSize, squareSize)
            )

            drawRect(
                color = activeTrackColor,
                topLeft = Offset(centerX - squareSize / 2, size.height - squareSize),
                size = Size(squareSize, squareSize)
            )

            drawLine(
                color = activeTrackColor,
                start = Offset(centerX, 0f),
                end = Offset(centerX, size.height),
                strokeWidth = lineWidth
            )

            // The thumb is filled first, and then a ring in the track colour is stroked over it.
            // Drawing them in the other order would let the fill cover the inner half of the ring.
            drawCircle(
                color = activeThumbColor,
                radius = circleRadius,
                center = Offset(centerX, thumbY)
            )

            drawCircle(
                color = activeTrackColor,
                radius = circleRadius,
                center = Offset(centerX, thumbY),
                style = Stroke(width = borderStrokeWidth)
            )
        }
    }
}

/**
 * This is the same as the vertical bar, but it runs along x: the left edge is 0 and the right edge
 * is 1, so there is no inversion.
 */
@Composable
fun HorizontalSeekBar(
    value: Float = 0.5f,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackColor: Color = Color.Black,
    thumbColor: Color = Color.White,
    onValueChangeFinished: ((progress: Float) -> Unit)? = null,
    onValueChange: (progress: Float, fromUser: Boolean) -> Unit
) {
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
    val currentValue by rememberUpdatedState(value)

    val dragModifier = if (enabled) {
        Modifier
            .pointerInput(enabled) {
                // A tap at x=30 on a 120px-wide bar gives 0.25. Taps past either end are clamped
                // to 0 or 1.
                detectTapGestures { offset ->
                    val progress = (offset.x / size.width).coerceIn(0f, 1f)
                    currentOnValueChange(progress, true)
                    currentOnValueChangeFinished?.invoke(progress)
                }
            }
            .pointerInput(enabled) {
                // This is reset at drag start for the same reason as in the vertical bar, so a
                // cancel reports the caller's last value.
                var latestProgress = currentValue
                detectDragGestures(
                    onDragStart = {
                        latestProgress = currentValue
                    },
                    onDrag = { change, _ ->
                        latestProgress = (change.position.x / size.width).coerceIn(0f, 1f)
                        currentOnValueChange(latestProgress, false)
                    },
                    onDragEnd = {
                        currentOnValueChange(latestProgress, true)
                        currentOnValueChangeFinished?.invoke(latestProgress)
                    },
                    onDragCancel = {
                        currentOnValueChangeFinished?.invoke(latestProgress)
                    }
                )
            }
    } else {
        Modifier
    }

    Box(
        modifier = modifier.then(dragModifier),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val activeTrackColor = if (enabled) trackColor else trackColor.copy(alpha = 0.5f)
            val activeThumbColor = if (enabled) thumbColor else thumbColor.copy(alpha = 0.5f)

            val centerY = size.height / 2
            val lineHeight = 4.dp.toPx()
            val circleRadius = 12.dp.toPx()
            val squareSize = 8.dp.toPx()
            val borderStrokeWidth = 3.dp.toPx()

            // With value 0.5 on a 300px width, the thumb centre is at x=150. At 0 or 1, half of
            // the 12dp thumb lies past the track end.
            val thumbX = value * size.width

            drawRect(
                color = activeTrackColor,
                topLeft = Offset(x = 0f, y = centerY - squareSize / 2),
                size = Size(squareSize, squareSize)
            )

            drawRect(
                color = activeTrackColor,
                topLeft = Offset(x = size.width - squareSize, y = centerY - squareSize / 2),
                size = Size(squareSize, squareSize)
            )

            // The track line is drawn after the end squares, so it passes over their middles.
            drawLine(
                color = activeTrackColor,
                start = Offset(0f, centerY),
                end = Offset(size.width, centerY),
                strokeWidth = lineHeight
            )

            drawCircle(
                color = activeThumbColor,
                radius = circleRadius,
                center = Offset(thumbX, centerY)
            )

            // The ring uses the track colour, so the thumb's outline matches the line it sits on.
            drawCircle(
                color = activeTrackColor,
                radius = circleRadius,
                center = Offset(thumbX, centerY),
                style = Stroke(width = borderStrokeWidth)
            )
        }
    }
}
