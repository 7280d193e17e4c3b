/*
 * Sends zoomControl(2) to the front camera, waits 200 ms, then sends zoomControl(0), suspending
 * the caller in between.
 */
package com.garnelio.robot.cctv.data.local

import com.alratia.cctvsdk.FrontCameraUtil
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal class ZoomPulse {
    suspend operator fun invoke() {
        FrontCameraUtil.instance.zoomControl(2)
        delay(200.milliseconds)
        FrontCameraUtil.instance.zoomControl(0)
    }
}
