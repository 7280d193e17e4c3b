/*
 * Press handler that flags the button as pressed and sends zoom value -1 until the finger lifts,
 * then 0.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.zoomEventHandlerPressOut(
    isPressed: MutableState<Boolean>,
    zoomOutEventCallback: (Int) -> Unit
) {
    isPressed.value = true
    zoomOutEventCallback(-1)
    try {
        awaitRelease()
    } finally {
        // finally also runs when awaitRelease throws on cancellation, so the zoom still stops.
        isPressed.value = false
        zoomOutEventCallback(0)
    }
}
