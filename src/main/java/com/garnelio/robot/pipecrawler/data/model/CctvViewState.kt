/*
 * Holds one immutable snapshot of crawler, pan-tilt head, crane and cable telemetry, plus link
 * state and addressing. The helper methods compare the last number of padIp with the device IP
 * numbers to decide which device this pad may control.
 */
package com.garnelio.robot.pipecrawler.data.model

data class CctvViewState(
    val crawlerConnected: Boolean = false,
    val cableConnected: Boolean = false,

    val cableDistance: Float = 0f,

    val crawlerPitchAngle: Float = 0f,
    val crawlerRollAngle: Float = 0f,
    val crawlerYawAngle: Float = 0f,

    val crawlerAirPressure1: Int = 0,
    val crawlerAirPressure2: Int = 0,
    val crawlerTemperature: Int = 0,
    val crawlerHumidity: Int = 0,
    val crawlerWheelLaps: Long = 0L,

    val ptzPitchAngle: Float = 0f,
    val ptzRollAngle: Float = 0f,
    val ptzRollAngleToCrawler: Float = 0f,

    val ptzAirPressure1: Int = 0,
    val ptzAirPressure2: Int = 0,
    val ptzTemperature: Int = 0,
    val ptzHumidity: Int = 0,
    val ptzOnline: Int = 0,

    val craneHeight: Int = 0,
    val craneAngle: Float = 0f,
    val craneAirPressure1: Int = 0,
    val craneAirPressure2: Int = 0,
    val craneTemperature: Int = 0,
    val craneHumidity: Int = 0,
    val craneOnline: Int = 0,

    val cableSpeed: Float = 0f,
    val absDis: Float = 0f,
    val relativeDis: Float = 0f,

    val cableIp: Int = -1,
    val crawlerIp: Int = -1,
    val padIp: String = "",

    val crawlerType: Int = 0,
    val crawlerFirwareVersion: String = "",
    val ptzFirwareVersion: String = "",
    val cableFirwareVersion: String = "",
    val emergencyState: Int = 0,
    val cableType: Int = 0,
    val crawlerUid: String = "",
    val isSupportMeterControl: Boolean = false,

    val laserState: Int = -1,
    val lightFront: Int = -1,
    val lightBack: Int = -1,
    val craneHeightMax: Int = -1,

    val drumLiftAngle: Float = -1f,
    val drumTorqueCaliNum: Int = -1,
    val crawlerClutchState: Int = -1
) {
    fun canControl() = (padIp.substringAfterLast(".").toIntOrNull() ?: -2) == crawlerIp

    fun cableControl() = (padIp.substringAfterLast(".").toIntOrNull() ?: -2) == cableIp

    // True when the pad's suffix matches either device; allControl below requires both to match.
    fun oneControl() = (padIp.substringAfterLast(".").toIntOrNull() ?: -2)
        .let {
            cableIp == it || crawlerIp == it
        }

    fun allControl() = (padIp.substringAfterLast(".").toIntOrNull() ?: -2)
        .let {
            cableIp == it && crawlerIp == it
        }

    // Requires both the crawler link and the cable link at once.
    fun connected() = crawlerConnected && cableConnected
}
