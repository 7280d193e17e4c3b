package com.garnelio.robot.pipecrawler.utils

import com.alratia.cctvsdk.CctvCableMeterUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Converts a user-entered relative distance to millimeters. On CCTV cables that
 * support device-side meter control it is applied to the cable; otherwise it is
 * persisted together with the current cable distance reading.
 */
suspend fun ConfigManager.calibrateRelativeDistance(
    distance: Float,
    cctvManager: CctvEventManager,
    unitType: Int = currConfig.unitType,
): Float? = withContext(Dispatchers.IO) {
    require(distance.isFinite()) { "Relative distance must be finite" }
    val distanceMm =
        (distance * 1000f).let { if (unitType == 0) it else it / 3.28084f }
    // A large finite input can still overflow to infinity after the multiply, so it is checked
    // again.
    require(distanceMm.isFinite()) { "Relative distance is out of range" }
    val viewState = cctvManager.viewState
    if (viewState.isSupportMeterControl) {
        val res =
            CctvCableMeterUtil.getInstance()
                .setCableRelativeMeterCounter(distanceMm / 1000f)
        // Any nonzero result is a failure. It returns null, and nothing is persisted.
        if (res != 0) {
            LogPlus.e("Relative distance calibration failed: $res")
            return@withContext null
        }
        return@withContext distanceMm
    }
    // The offset is stored together with the cable reading taken at calibration time.
    val updated = updateConfig {
        it.copy(
            relaDisOfferSet = distanceMm to
                viewState.cableDistance,
        )
    }
    if (!updated) return@withContext null
    distanceMm
}
