/*
 * Draws a full-screen layout with one bar pinned to a corner that the user can drag anywhere on
 * the screen. Drag deltas add up into pixel offsets that move the bar away from its anchored
 * edges. On release, the bar snaps to the nearer corner by changing which parent edges it links
 * to, and the offsets are cleared. A separate helper finds the window of the dialog that hosts the
 * current view.
 */
package com.garnelio.robot.cctv.ui.components

import android.view.Window
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.DialogWindowProvider
import androidx.constraintlayout.compose.ConstraintLayout
import kotlin.math.roundToInt

@Composable
fun ControlBotton(
    isMute: Boolean,
    labels: Pair<String, String>,
    isPreviewing: Boolean,
    title: String,
    selectedIndex: Int,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    // The drag handler reads this measured size to find the screen midpoints, which is why the
    // pointerInput below is keyed on it.
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    // Running totals of raw drag deltas in pixels. They are reset when a drag ends normally.
    var screenBottomYOffset by remember { mutableStateOf(0f) }
    var screenRightXOffset by remember { mutableStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }
    // Together with isBarRight, this chooses the corner the bar is anchored to, and it changes
    // only when a drag ends.
    var isBarBottom by remember { mutableStateOf(false) }
    var isBarRight by remember { mutableStateOf(false) }
    var showToolbar by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }

    ConstraintLayout(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { rootSize = it }
            // Restarts the gesture handling whenever the measured root size changes
            .pointerInput(rootSize) {
                // On release, the bar's anchored edge plus the drag total is compared with half
                // the screen size. For example, with a height of 1000, a top bar dragged down by
                // 600 gives 0 + 600 > 500, so it moves to the bottom. A bottom bar dragged up by
                // 400 gives 1000 - 400 = 600, so it stays at the bottom.
                detectDragGestures(
                    onDragStart = { isDragging = true },
                    onDragEnd = {
                        isDragging = false
                        isBarBottom = (if (isBarBottom) rootSize.height else 0) + screenBottomYOffset > rootSize.height / 2f
                        isBarRight = (if (isBarRight) rootSize.width else 0) + screenRightXOffset > rootSize.width / 2f
                        screenBottomYOffset = 0f
                        screenRightXOffset = 0f
                        onDragEnd()
                    },
                    onDragCancel = {
                        isDragging = false
                        onDragEnd()
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        screenRightXOffset += dragAmount.x
                        screenBottomYOffset += dragAmount.y
                        onDrag(dragAmount)
                    }
                )
            }
    ) {
        val bar = createRef()
        Row(
            modifier = Modifier
                .constrainAs(bar) {
                    // The offset below applies on top of this anchor, so during a drag the bar
                    // follows the finger from its current corner.
                    if (isBarBottom) bottom.linkTo(parent.bottom) else top.linkTo(parent.top)
                    if (isBarRight) end.linkTo(parent.end) else start.linkTo(parent.start)
                }
                .offset { IntOffset(screenRightXOffset.roundToInt(), screenBottomYOffset.roundToInt()) }
        ) {
            // The label pair is shown only while a drag is in progress or while the toolbar or
            // menu flag is set.
            if (showToolbar || showMenu || isDragging) {
                Text(text = "${labels.first} ${labels.second}")
            }
            if (isPreviewing && !isMute) {
                Text(text = "$title $selectedIndex")
            }
        }
    }
}

/**
 * This returns null unless the current view's parent provides a dialog window.
 */
@Composable
fun getDialogWindow(): Window? = (LocalView.current.parent as? DialogWindowProvider)?.window
