/*
 * Sends zoom value 1 and sets isPressed while the press lasts, then clears it and sends 0.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.zoomEventPressIn(
    isPressed: MutableState<Boolean>,
    zoomOutEventCallback: (Int) -> Unit
) {
    isPressed.value = true
    zoomOutEventCallback(1)
    try {
        awaitRelease()
    } finally {
        isPressed.value = false
        zoomOutEventCallback(0)
    }
}
