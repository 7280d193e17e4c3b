package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Reports 0 on press and 1 on release, even if the gesture is cancelled.
private suspend fun PressGestureScope.handleMainTouchPress(
    onTouchCallback: (Int) -> Unit,
    isPressed: MutableState<Boolean>,
    offset: Offset
) {
    isPressed.value = true
    onTouchCallback(0)
    // Cancellation surfaces from awaitRelease as an exception, so finally is what guarantees the
    // release callback and flag reset.
    try {
        awaitRelease()
    } finally {
        isPressed.value = false
        onTouchCallback(1)
    }
}
