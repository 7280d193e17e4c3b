/*
 * Sets the pressed flag and calls onPressChange with true on press, then with false once the press
 * is released or cancelled.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.awaitHoldButtonPress(
    pressed: MutableState<Boolean>,
    onPressChange: (Boolean) -> Unit,
) {
    pressed.value = true
    onPressChange(true)
    tryAwaitRelease()
    pressed.value = false
    onPressChange(false)
}
