/*
 * Handles one press gesture: it marks the shared pressed state, reports the press, waits in
 * awaitRelease for the pointer to lift, then resets the state and reports the release.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Reports code 96 with action 0 on press and action 1 on release.
suspend fun PressGestureScope.headEventHandlerSecondPress(
    offset: Offset,
    isPressed: MutableState<Boolean>,
    onTouchCallback: ((Int, Int) -> Unit)
): Unit {
    try {
        isPressed.value = true
        onTouchCallback(96, 0)
        awaitRelease()
    }
    finally {
        // The finally block runs on cancellation too, so the release action is still reported and
        // the pressed flag cannot stay set.
        isPressed.value = false
        onTouchCallback(
            96,
            1
        )
    }
}
