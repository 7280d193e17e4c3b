/*
 * Handles one press gesture: it sets the shared pressed flag and notifies the callback, suspends
 * until release or cancellation, then clears the flag and sends the release action.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Reports code 100 with action 0 on press and action 1 on release.
suspend fun PressGestureScope.headEventHandlerPress(
    offset: Offset,
    isPressed: MutableState<Boolean>,
    onTouchCallback: ((Int, Int) -> Unit)
): Unit {
    try {
        isPressed.value = true
        onTouchCallback(100, 0)
        awaitRelease()
    }
    finally {
        // Being in finally, this reset also runs when awaitRelease throws on cancellation, so the
        // flag never stays true.
        isPressed.value = false
        onTouchCallback(
            100,
            1
        )
    }
}
