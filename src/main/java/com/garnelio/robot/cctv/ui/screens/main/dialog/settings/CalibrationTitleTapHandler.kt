/*
 * Keeps the tap count and window start in caller-supplied state, so they outlive the pointer
 * handler and recompositions.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Eight taps on the title within two seconds of the first one reveal the PTZ speed match panel.
internal fun calibrationTitleTapHandler(
    firstTapAt: MutableLongState,
    tapCount: MutableIntState,
    showPtzSpeedMatch: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    // A zero firstTapAt means no window is open, so the tap counts as the first.
    detectTapGestures(
        onTap = {
            val now = SystemClock.elapsedRealtime()
            val withinWindow = firstTapAt.longValue != 0L && now - firstTapAt.longValue <= 2_000
            val next = if (withinWindow) tapCount.intValue + 1 else 1
            if (!withinWindow) {
                // Only the opening tap stamps the time: with firstTapAt at 1000 ms, a tap at 3100
                // ms restarts the count at 1.
                firstTapAt.longValue = now
            }
            if (next >= 8) {
                showPtzSpeedMatch.value = true
                tapCount.intValue = 0
                // Zeroing both makes the next tap open a new window.
                firstTapAt.longValue = 0L
            } else {
                tapCount.intValue = next
            }
        },
    )
}
