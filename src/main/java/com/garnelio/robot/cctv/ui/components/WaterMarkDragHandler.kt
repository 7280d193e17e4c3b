/*
 * Turns drag gestures on one watermark into a live pixel offset and, on release, a new normalized
 * position. During a drag, the box's top-left in pixels is kept in the shared draggingOffsets map
 * under the watermark's key, clamped so the measured box stays inside the container; the workspace
 * draws from that same map. On drag end, resolveOverlap pushes the final rect off other enabled,
 * measured watermarks. The result is converted back to fractions of the container size and passed
 * to onUpdate, and the map entry is removed so drawing falls back to the stored point. Cancelling
 * only removes the entry.
 */
package com.garnelio.robot.cctv.ui.components

import android.graphics.PointF

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

/**
 * entity only supplies the key and stays fixed for this handler's life, while currentEntity is
 * read in each callback to get the latest point. The two maps are shared with WaterMarkWorkspace,
 * and lastDragY is a single value shared by every handler that the workspace creates.
 */
internal class WaterMarkDragHandler(
    private val draggingOffsets: SnapshotStateMap<String, Offset>,
    private val entity: WaterMarkEntity,
    private val currentEntity: State<WaterMarkEntity>,
    private val containerSize: MutableState<IntSize>,
    private val sizesMap: SnapshotStateMap<String, IntSize>,
    private val waterMarks: List<WaterMarkEntity>,
    private val onUpdate: (WaterMarkEntity) -> Unit,
    private val lastDragY: MutableFloatState
) : PointerInputEventHandler {
    /**
     * detectDragGestures loops for as long as the pointer input block is active, so each gesture
     * runs start, repeated onDrag, then end or cancel.
     */
    override suspend fun PointerInputScope.invoke() {
        // Pixel offsets are the normalized point times the container size, so point (0.25, 0.5) in
        // an 800x600 container starts at (200, 300). Each drag step adds dragAmount and clamps the
        // result, so a 100-wide box in that container keeps x in 0..700. Until the box has been
        // measured, steps are consumed but not applied.
        detectDragGestures(
            onDragStart = {
                draggingOffsets[entity.key] = Offset(
                    currentEntity.value.point.x * containerSize.value.width,
                    currentEntity.value.point.y * containerSize.value.height
                )
            },
            onDragEnd = {
                val pos = draggingOffsets[entity.key] ?: return@detectDragGestures
                val size = sizesMap[entity.key] ?: return@detectDragGestures

                val movingRect = Rect(pos, size.toSize())

                val staticRects = waterMarks
                    .filter { it.key != entity.key && it.enabled && sizesMap.containsKey(it.key) }
                    .map { it.key to Rect(
                        Offset(it.point.x * containerSize.value.width, it.point.y * containerSize.value.height),
                        sizesMap[it.key]!!.toSize()
                    )}

                val finalRect = resolveOverlap(
                    movingRect = movingRect,
                    staticRects = staticRects,
                    containerSize = containerSize.value,
                    directionBias = if (lastDragY.value < 0) -1 else 1
                )

                val width = containerSize.value.width.toFloat()
                val height = containerSize.value.height.toFloat()
                val newPoint = if (width > 0f && height > 0f) {
                    // Converts back to fractions of the container, so a final left of 200 in an
                    // 800-wide container stores x = 0.25. The bias given to resolveOverlap is -1
                    // when the last drag step moved up, otherwise 1.
                    PointF(finalRect.left / width, finalRect.top / height)
                } else {
                    // Before the container has a size, the stored point is kept instead of
                    // dividing by zero.
                    currentEntity.value.point
                }

                onUpdate(currentEntity.value.copy(point = newPoint))
                draggingOffsets.remove(entity.key)
            },
            onDragCancel = { draggingOffsets.remove(entity.key) },
            onDrag = { change, dragAmount ->
                change.consume()

                // Update drag direction bias
                lastDragY.value = dragAmount.y

                // Update visual position directly
                val current = draggingOffsets[entity.key] ?: Offset(
                    currentEntity.value.point.x * containerSize.value.width,
                    currentEntity.value.point.y * containerSize.value.height
                )

                val size = sizesMap[entity.key] ?: return@detectDragGestures

                // Clamp position to container bounds
                val newX = (current.x + dragAmount.x)
                    .coerceIn(0f, containerSize.value.width.toFloat() - size.width)
                val newY = (current.y + dragAmount.y)
                    .coerceIn(0f, containerSize.value.height.toFloat() - size.height)

                draggingOffsets[entity.key] = Offset(newX, newY)
            }
        )
    }
}
