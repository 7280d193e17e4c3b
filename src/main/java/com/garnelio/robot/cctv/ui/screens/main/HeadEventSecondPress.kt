/*
 * Drives the shared pressed flag and the touch callback from one press gesture, sending the press
 * action first and the release action once awaitRelease returns or throws.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Reports code 96 with action 0 on press and action 1 on release.
suspend fun PressGestureScope.headEventSecondPress(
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
        // Placed in finally so a cancelled gesture still resets the flag and sends action 1.
        isPressed.value = false
        onTouchCallback(
            96,
            1
        )
    }
}
