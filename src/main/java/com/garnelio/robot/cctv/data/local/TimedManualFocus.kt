/*
 * After timeMs, sends a roughly 120 ms manual focus pulse, then stops it, unless a newer request
 * has changed the manager's serial.
 */
package com.garnelio.robot.cctv.data.local

import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun timedManualFocus(
    timeMs: Long,
    requestSerial: Int,
    manager: GamepadManager,
    focusActionId: Int,
) {
    delay(timeMs.toDuration(DurationUnit.MILLISECONDS))
    if (requestSerial != manager.manualFocusSerial) {
        return
    }

    if (!manager.startManualFocusCommand(focusActionId, requestSerial)) {
        return
    }

    // The stop still runs if the pulse is cancelled, but only while this request is current, so a
    // newer pulse is not cut short.
    try {
        delay(120.toDuration(DurationUnit.MILLISECONDS))
    } finally {
        if (requestSerial == manager.manualFocusSerial) {
            manager.stopManualFocusCommand()
        }
    }
}
