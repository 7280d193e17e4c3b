package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Shows the remaining seconds down to zero, one step per second, then dismisses.
suspend fun tipDialogCountdown(
    seconds: Int,
    calcanInfo: MutableIntState,
    onDismissRequest: () -> Unit
) {
    if (seconds < 0) {
        onDismissRequest()
        return
    }
    // The range includes both ends, so seconds = 3 shows 3, 2, 1, 0 over four seconds before
    // dismissing.
    for (i in 0..seconds) {
        calcanInfo.intValue = seconds - i
        delay(1000)
    }
    onDismissRequest()
}
