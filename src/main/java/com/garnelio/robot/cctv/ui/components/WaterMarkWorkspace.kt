/*
 * Lays out the enabled watermarks that have text or a bitmap over a container and lets the user
 * drag them. Positions are stored as fractions of the container, and the container's measured size
 * turns them into pixels. Each rendered box records its measured size in sizesMap. Every watermark
 * gets a WaterMarkDragHandler that shares the remembered maps; during a drag its entry in
 * draggingOffsets overrides the stored point. On release, resolveOverlap moves the box vertically
 * off other watermarks before onUpdate receives the new point.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.local.entity.toWatermarkUi
import com.garnelio.robot.pipecrawler.player.WatermarkContent

/**
 * onUpdate receives a copy of the entity with only its point changed. A designWidth or
 * designHeight of 0 leaves the preview scale at 1.
 */
@Composable
fun WaterMarkWorkspace(
    modifier: Modifier = Modifier,
    waterMarks: List<WaterMarkEntity>,
    // Design metadata for perfect mapping
    designWidth: Int = 0,
    designHeight: Int = 0,
    onUpdate: (WaterMarkEntity) -> Unit
) {
    // Starts at zero, so on the first frame every watermark is placed at (0, 0) until the
    // container has been measured.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // A watermark that is not drawn is never measured, so the drag handler leaves it out of
    // overlap checks.
    val sizesMap = remember { mutableStateMapOf<String, IntSize>() }
    // An entry exists only between a drag's start and its end or cancel.
    val draggingOffsets = remember { mutableStateMapOf<String, Offset>() }
    // One value for the whole workspace, so the bias comes from the most recent drag step on any
    // watermark.
    val lastDragY = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { containerSize.value = it.size }
            .background(Color.Black.copy(alpha = 0.1f))
            .clickable { },
        contentAlignment = Alignment.TopStart
    ) {
        // --- 核心缩放计算 ---
        // 防止在初次加载或异常状态下除以 0 或产生巨大倍率
        val previewScale = if (designWidth > 0 && designHeight > 0 && containerSize.value.width > 0 && containerSize.value.height > 0) {
            // Uniform fit of the design into the container, for example a 1920x1080 design in a
            // 960x600 container gives min(0.5, 0.556) = 0.5.
            minOf(
                containerSize.value.width.toFloat() / designWidth.toFloat(),
                containerSize.value.height.toFloat() / designHeight.toFloat()
            )
        } else 1f


        waterMarks.filter { it.enabled && (it.text.isNotEmpty() || it.bmp != null) }.forEach { entity ->
            val currentEntity = rememberUpdatedState(entity)
            val cW = containerSize.value.width.toFloat()
            val cH = containerSize.value.height.toFloat()

            // Calculate current draw position
            val currentOffset = draggingOffsets[entity.key] ?: Offset (
                    x = entity.point.x * cW,
                    y = entity.point.y * cH
            )

            // The handler is rebuilt when the entity, the list or the callback changes, and
            // pointerInput restarts its gesture loop whenever the handler key changes.
            val handler = remember(entity, currentEntity, waterMarks, onUpdate) {
                WaterMarkDragHandler(draggingOffsets,entity, currentEntity, containerSize, sizesMap, waterMarks, onUpdate, lastDragY)
            }

            // The offset is applied in the layout phase, and the float position is truncated to
            // whole pixels.
            Box(
                modifier = Modifier
                    .offset { IntOffset(currentOffset.x.toInt(), currentOffset.y.toInt()) }
                    .onGloballyPositioned { sizesMap[entity.key] = it.size }
                    .pointerInput(entity.key, handler)

            ) {
                WatermarkContent(entity.toWatermarkUi(), previewScale)

            }
        }
    }
}

/**
 * Comparisons are strict, so two rects that only share an edge, one ending and the other starting
 * at x = 100, do not overlap.
 */
fun isOverlapping(rect1: Rect, rect2: Rect): Boolean =
    rect1.left < rect2.right && rect2.left < rect1.right &&
        rect1.top < rect2.bottom && rect2.top < rect1.bottom

// Pushes the moving rect above or below any overlapping rect, at most 20 times,
// keeping it inside the container.
fun resolveOverlap(
    movingRect: Rect,
    staticRects: List<Pair<String, Rect>>,
    containerSize: IntSize,
    directionBias: Int
): Rect {
    val containerHeight = containerSize.height.toFloat()
    val containerWidth = containerSize.width.toFloat()
    val size = movingRect.size

    // Clamps the starting rect into the container on both axes.
    var rect = Rect(
        Offset(
            movingRect.left.coerceIn(0f, containerWidth - size.width),
            movingRect.top.coerceIn(0f, containerHeight - size.height)
        ),
        size
    )

    var bias = directionBias
    var hasOverlap = true
    var iterations = 0
    // Each pass moves the rect off at most one static rect, so at most 20 moves are made, and the
    // rect can still overlap something when the limit is reached.
    while (hasOverlap && iterations < 20) {
        hasOverlap = false
        for (pair in staticRects) {
            if (!isOverlapping(rect, pair.second)) continue

            // The moved rect takes the static rect's left edge, so it lines up horizontally with
            // the box it hit.
            val aligned = Rect(Offset(pair.second.left, rect.top), size)

            // First pass decides by relative centers, later passes follow the current bias
            val moveUp = if (iterations == 0) {
                // With the same height and top, this compares centers: for a static rect at top
                // 100 and height 50 (center 125) and a moving rect at top 90 and height 40 (center
                // 110), it moves up to top 100 - 40 = 60.
                aligned.center.y < pair.second.center.y
            } else {
                bias < 0
            }
            // Later passes keep moving in this direction, so the rect is not pushed back and forth
            // between neighbours.
            bias = if (moveUp) -1 else 1

            val shifted = if (moveUp) {
                val newTop = pair.second.top - size.height
                // There is no room above, so the rect goes directly below the static rect and the
                // bias turns downward.
                if (newTop < 0f) {
                    bias = 1
                    Rect(Offset(aligned.left, pair.second.bottom), size)
                } else {
                    Rect(Offset(aligned.left, newTop), size)
                }
            } else {
                val newTop = pair.second.bottom
                // In a 600-high container, a static bottom of 580 with height 40 reaches 620, so
                // the rect goes above the static rect instead and the bias turns upward.
                if (size.height + newTop > containerHeight) {
                    bias = -1
                    Rect(Offset(aligned.left, pair.second.top - size.height), size)
                } else {
                    Rect(Offset(aligned.left, newTop), size)
                }
            }

            // Only the horizontal position is clamped here; a top that went negative is clamped at
            // the end.
            rect = Rect(
                Offset(shifted.left.coerceIn(0f, containerWidth - size.width), shifted.top),
                size
            )
            // The scan restarts from the first static rect, because the move may have created a
            // new overlap with another one.
            hasOverlap = true
            break
        }
        iterations++
    }

    // A final clamp keeps the result inside the container on both axes.
    return Rect(
        Offset(
            rect.left.coerceIn(0f, containerWidth - size.width),
            rect.top.coerceIn(0f, containerHeight - size.height)
        ),
        size
    )
}
