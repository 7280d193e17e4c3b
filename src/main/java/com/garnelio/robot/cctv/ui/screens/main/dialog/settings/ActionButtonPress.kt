/*
 * Sets the pressed flag while a press lasts and clears it once the press is released or cancelled.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.awaitActionButtonPress(pressed: MutableState<Boolean>) {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
