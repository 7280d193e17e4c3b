/*
 * Wraps tap detection in a pointer-input handler, so any tap on the modified element calls
 * onDismissRequest.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun calibrationDismissTapHandler(onDismissRequest: () -> Unit): PointerInputEventHandler =
    PointerInputEventHandler {
        detectTapGestures(onTap = { onDismissRequest() })
    }
