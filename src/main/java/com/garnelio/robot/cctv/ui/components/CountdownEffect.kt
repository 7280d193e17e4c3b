/*
 * Suspends while counting the given state down once per second, then calls the dismiss request; a
 * negative count dismisses at once.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun countdownEffect(
    countdown: Int,
    calcanInfo: MutableIntState,
    onDismissRequest: () -> Unit
) {
    if(countdown < 0) {
        onDismissRequest()
        return
    }
    // A countdown of 3 shows 3, 2, 1 and 0, taking about four seconds.
    for (i in 0..countdown) {
        calcanInfo.intValue = countdown - i
        delay(1000)
    }
    onDismissRequest()
}
