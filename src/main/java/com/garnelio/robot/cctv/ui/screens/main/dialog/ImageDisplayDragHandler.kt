package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Handles vertical drags on the displayed image without acting on them.
internal val ImageDisplayDragHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Drag amounts are ignored; only detecting the vertical gesture matters here.
    detectVerticalDragGestures { _, _ ->

    }
}
