/*
 * Waits 500 ms, then starts manual focus unless a newer request has changed the manager's serial,
 * clearing the started flag if the command fails.
 */
package com.garnelio.robot.cctv.data.local

import kotlinx.coroutines.delay

suspend fun delayedManualFocusStart(
    requestSerial: Int,
    manager: GamepadManager,
    focusActionId: Int,
) {
    delay(500L)
    if (requestSerial != manager.manualFocusSerial) {
        return
    }
    manager.manualFocusStarted = true
    if (!manager.startManualFocusCommand(focusActionId, requestSerial)) {
        manager.manualFocusStarted = false
    }
}
