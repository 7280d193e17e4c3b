/*
 * Draws a vertical capsule bar whose fill rises from the bottom and can optionally be dragged to
 * choose a value. The pointer handler writes the drag state, reports each value through the change
 * callback, and on release stores the final value as a seek target before calling the finish
 * callback. The fill shows the live drag value first, then any pending seek target, then the
 * caller's progress, so the bar does not jump back while the caller catches up. An effect clears
 * the seek target once the reported progress comes within tolerance or the timeout ends.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.garnelio.robot.pipecrawler.ui.theme.RichBlack
import com.garnelio.robot.pipecrawler.ui.theme.SilverGrey
import kotlin.math.abs
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The same inset is applied as layout padding and subtracted in the touch mapping, so both stay in
 * step.
 */
private val CAPSULE_TRACK_PADDING = 5.dp

/**
 * Interactive vertical capsule progress control.
 *
 * The bar is filled from bottom to top, which makes `progress = 0f` the visual base and
 * `progress = 1f` the highest point. Progress values outside 0f..1f are clamped.
 */
@Composable
fun VerticalCapsuleProgressBar(
  modifier: Modifier = Modifier,
  progress: Float = 0.5f,
  secondProgress: Float = 0f,
  alpha: Float = 1f,
  progressColor: Color = Color.White,
  draggable: Boolean = false,
  seekTolerance: Float = 0.03f,
  seekTimeoutMillis: Long = 5_000,
  onProgressChange: ((Float) -> Unit)? = null,
  onProgressChangeFinished: ((Float) -> Unit)? = null,
) {
  // Updated-state holders let the long-lived pointerInput(Unit) handler read the newest callbacks
  // and progress without restarting.
  val onProgressChangeCallback = rememberUpdatedState(onProgressChange)
  val onProgressChangeFinishedCallback = rememberUpdatedState(onProgressChangeFinished)
  val latestProgress = rememberUpdatedState(progress)
  val isDragging = remember { mutableStateOf(false) }
  // Only a starting value, because every touch-down overwrites it.
  val dragProgress = remember { mutableFloatStateOf(progress) }
  val seekTargetProgress = remember { mutableStateOf<Float?>(null) }

  // Turning dragging off drops drag and seek state, so the bar shows the caller's progress again.
  LaunchedEffect(draggable) {
    if (!draggable) {
      isDragging.value = false
      seekTargetProgress.value = null
    }
  }

  // Keep showing the seek target until the reported progress reaches it or the timeout runs out.
  seekTargetProgress.value?.let { target ->
    LaunchedEffect(target) {
      // A timeout yields null, but the clearing below still runs. With target 0.50 and tolerance
      // 0.03, a reported 0.48 ends the wait, but 0.46 does not.
      withTimeoutOrNull(seekTimeoutMillis) {
        snapshotFlow { latestProgress.value }
          .filter { abs(it - target) <= seekTolerance }
          .first()
      }

      // Clears only while the state still holds this same target.
      if (seekTargetProgress.value == target) {
        seekTargetProgress.value = null
      }
    }
  }

  val displayedProgress = when {
    isDragging.value -> dragProgress.value
    else -> seekTargetProgress.value ?: progress
  }.coerceIn(0f, 1f)

  val dragModifier = if (draggable) {
    Modifier.pointerInput(Unit) {
      val trackPadding = CAPSULE_TRACK_PADDING.toPx()

      fun progressFromYPosition(y: Float): Float {
        // With a height of 100 px and padding of 10 px, usable height is 80, so a touch at y=30
        // maps to 1 - 20/80 = 0.75. The floor of 1 avoids dividing by zero on tiny bars.
        val usableHeight = (size.height - (2 * trackPadding)).coerceAtLeast(1f)
        return (1f - ((y - trackPadding) / usableHeight)).coerceIn(0f, 1f)
      }

      awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = true)
        isDragging.value = true
        dragProgress.value = progressFromYPosition(down.position.y)
        // The down itself reports a value, so a tap without movement still seeks.
        onProgressChangeCallback.value?.invoke(dragProgress.value)

        // Follows only the first pointer and ends once it is no longer pressed.
        do {
          val drag = awaitPointerEvent()
          drag.changes
            .firstOrNull { it.id == down.id }
            ?.let { change ->
              if (change.pressed) {
                dragProgress.value = progressFromYPosition(change.position.y)
                onProgressChangeCallback.value?.invoke(dragProgress.value)
                // Consuming keeps enclosing handlers from also acting on the drag.
                change.consume()
              }
            }
        } while (drag.changes.any { it.id == down.id && it.pressed })

        val finalProgress = dragProgress.value
        isDragging.value = false
        // Keeps the fill at the released position until the reported progress catches up.
        seekTargetProgress.value = finalProgress
        onProgressChangeFinishedCallback.value?.invoke(finalProgress)
      }
    }
  } else {
    Modifier
  }

  Box(
    modifier = modifier
      .alpha(alpha = alpha)
      .background(RichBlack, RoundedCornerShape(50))
      .then(dragModifier)
      .padding(horizontal = CAPSULE_TRACK_PADDING, vertical = CAPSULE_TRACK_PADDING),
    contentAlignment = Alignment.TopStart,
  ) {
    // The second-progress layer is drawn first, so the main fill paints over it.
    Spacer(
      modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight(fraction = secondProgress.coerceIn(0f, 1f))
        .background(SilverGrey, RoundedCornerShape(50))
        .align(Alignment.BottomCenter),
    )
    Spacer(
      modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight(fraction = displayedProgress)
        .background(progressColor, RoundedCornerShape(50))
        .align(Alignment.BottomCenter),
    )
  }
}
