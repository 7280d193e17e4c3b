/*
 * Pointer input handler that swallows vertical drags on the element it is attached to, so
 * enclosing scrollable containers see them as consumed.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object VideoDisplayDragHandler : PointerInputEventHandler {
    // Consumes vertical drags without acting on them
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures { _, _ -> }
    }
}
