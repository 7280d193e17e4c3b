/*
 * Defines the serializable user settings record, whose defaults cover camera login and RTSP,
 * decode sizes, PTZ and vehicle options, image tuning, units, recording names and a PTZ speed
 * table keyed by zoom. DEFAULT_PTZ_SPEED_MATCH builds a ten-point linear table that ptzSpeedMatch
 * uses when nothing else is stored. pointForZoom then picks from such a table the point that
 * applies to a given zoom value.
 */
package com.garnelio.robot.cctv.data.model

import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/**
 * 默认电机速度曲线：线性，档位 1 → 100，档位 10 → 20。
 */
val DEFAULT_PTZ_SPEED_MATCH: List<PtzSpeedPoint> = (1..10).map { i ->
    // t ∈ [0, 1]
    val t = (i - 1).toFloat() / 9
    // For gears 1 to 10, t runs 0 to 1, so v falls linearly from 100 to 20; for example, i = 4
    // gives t = 3/9, and 100 - 26.67 rounds to 73.
    val v = (100 + -80 * t).roundToInt()
    // The gear number becomes the point's zoom key, and the same v fills both remaining arguments.
    PtzSpeedPoint(i, v, v)
}

/**
 * 根据 zoom 值从调速集合中找到最匹配的点（取第一个 ≥ zoom 的点；
 * 若 zoom 超出最大档位则取最后一个）。
 */
fun List<PtzSpeedPoint>.pointForZoom(zoom: Float): PtzSpeedPoint? {
    // An empty table yields null, so callers must handle a missing point; the check also keeps
    // sorted.last() from throwing on an empty list.
    if (isEmpty()) return null
    // Sorting a copy makes the lookup independent of stored order; the sort is stable, so with
    // duplicate zoom keys the earlier entry wins.
    val sorted = sortedBy { it.zoom }
    // With the default table, zoom 3.5 selects the zoom 4 point (v 73), zoom 0.2 selects zoom 1,
    // and zoom 12 matches nothing, so it falls back to the zoom 10 point.
    return sorted.firstOrNull { it.zoom >= zoom } ?: sorted.last()
}

/** 用户配置。 */
@Serializable
data class AppConfig(
    // —— 设备 RTSP ——
    val cameraAccount: String = "admin",
    val cameraPassword: String = "CAMERA_PASSWORD",
    val cameraIp: String = "203.0.113.65",
    /** Address prefix of the crawler's network; the pad holds an address in it. */
    val deviceSubnet: String = "172.169.10.",
    val frontRtsp: String = "",
    val backRtsp: String = "",
    // —— 解码（宽, 高） ——
    val frontSize: Pair<Int, Int> = Pair(1920, 1080),
    val backSize: Pair<Int, Int> = Pair(1280, 720),
    val surfaceSize: Pair<Int, Int> = Pair(1920, 1080),
    val cameraSerial: String = "",
    val cameraModel: String = "",
    // TF 卡路径
    val tfCardPath: String? = null,
    val isLijuModel: Boolean = false,
    // —— PTZ & 电动车 ——
    val autoFocused: Boolean = true,
    val autoLijuModeled: Boolean = true,
    val autoWireTakeMaxLiju: Int = 0,
    val carMoveAutoFocused: Boolean = false,
    val ptzMoveAutoFocused: Boolean = false,
    val carMovePtzAutoReset: Boolean = false,
    val cameraAutoLevelling: Boolean = true,
    val cameraType: Int = 0,
    val disOffset: Float = 1f,
    // —— 视频/摄像头样式 ——
    val sharpness: Int = 150,
    val brightness: Int = 128,
    val contrast: Int = 128,
    val saturation: Int = 128,
    val denoiseval3D: Int = 70,
    val throughfog: Int = 0,
    val whiteBalance: Int = 0,
    val speed: Int = 5,
    // —— 其它 ——
    val unitType: Int = 0,
    val serialProtocol: String = "PSAI",
    val externalDisplayKey: String = "",
    val externalDisplayOverlay: Boolean = true,
    val temperatureUnit: Int = 0,
    val pressureUnit: Int = 0,
    val videoGridEnabled: Boolean = false,
    val absDisOfferSet: Pair<Float, Float> = Pair(0f, 0f),
    val relaDisOfferSet: Pair<Float, Float> = Pair(0f, 0f),
    val retractStop: Float = 1000f,
    val retractStopEnabled: Boolean = false,
    val rollLimit: Float = 30f,
    val rollOverAlarm: Int = 30,
    val pitchOverAlarm: Int = 30,
    val speedLimit: Float = 2f,
    val videoFormat: Int = 0,
    val videoResolution: Int = 0,
    val videoPrefix: String = "SightCore",
    val pictureFormat: Int = 0,
    val pictureResolution: Int = 0,
    val picturePrefix: String = "SightCore",
    val cableSpeed: Int = 0,
    val cableTension: Int = 0,
    val cableModel: Boolean = false,
    val disBothed: Boolean = true,
    val clutchded: Boolean = true,
    val hideJoysticks: Boolean = true,
    val autoWifi: Boolean = false,
    val language: String = "en",
    val hr24: Boolean = true,
    val timeZone: Int = 20,
    val timeZoneName: String = "",
    val autoUpdate: Boolean = true,
    val autoStart: Boolean = true,
    // —— 拍摄参数 ——
    val isWhiteBalanceAutoed: Boolean = true,
    val blueGain: Int = 0,
    val redGain: Int = 0,
    val isExposureAutoed: Boolean = true,
    val gain: Int = 0,
    val shutter: Int = 0,
    val aperture: Int = 0,
    val isFocusAuto: Boolean = true,
    var frontLight: Int = 0,
    val backLight: Int = 0,
    val wifiName: String = "",
    val apiKey: String = "",
    val isDescription: Boolean = false,
    val isDoublZoom: Boolean = true,
    val isDoubleZoomOperated: Boolean = false,
    // —— PTZ 联合调参匹配（默认关闭） ——
    val ptzSpeedMatchEnabled: Boolean = false,
    val ptzSpeedMatch: List<PtzSpeedPoint> = DEFAULT_PTZ_SPEED_MATCH
)
