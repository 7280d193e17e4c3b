/*
 * Runs a relative-distance calibration for an absolute millimetre value against the CCTV manager,
 * and logs any failure instead of passing it on.
 */
package com.garnelio.robot.pipecrawler.utils

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.serveRstCalibration(absoluteMm: Float, fallbackUnit: Int) {
    try {
        PsaiSerialServer.configManager.calibrateRelativeDistance(
            absoluteMm,
            PsaiSerialServer.cctvManager,
            fallbackUnit,
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the surrounding coroutine still stops.
        throw cancelled
    } catch (t: Exception) {
        LogPlus.e("PsaiSerial", "RST distance calibration failed", t)
    }
}
