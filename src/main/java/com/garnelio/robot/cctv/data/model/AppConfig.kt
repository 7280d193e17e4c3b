package com.garnelio.robot.cctv.data.model

import kotlin.math.roundToInt

/**
 * 默认电机速度曲线：线性，档位 1 → 100，档位 10 → 20。
 */
val DEFAULT_PTZ_SPEED_MATCH: List<PtzSpeedPoint> = (1..10).map { i ->
    // t ∈ [0, 1]
    val t = (i - 1).toFloat() / 9
    // Example: gear 5 gives t = 4/9, so 100 − 35.6 = 64.4, rounded to 64.
    val v = (100 + -80 * t).roundToInt()
    PtzSpeedPoint(i, v, v)
}

/**
 * 根据 zoom 值从调速集合中找到最匹配的点（取第一个 ≥ zoom 的点；
 * 若 zoom 超出最大档位则取最后一个）。
 */
fun List<PtzSpeedPoint>.pointForZoom(zoom: Float): PtzSpeedPoint? {
    if (isEmpty()) return null
    val sorted = sortedBy { it.zoom }
    // A zoom above every point returns the highest-zoom point.
    return sorted.firstOrNull { it.zoom >= zoom } ?: sorted.last()
}
