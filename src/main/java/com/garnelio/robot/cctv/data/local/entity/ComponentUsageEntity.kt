package com.garnelio.robot.cctv.data.local.entity

/**
 * Totals default to zero, so a new record starts with no usage.
 */
data class ComponentUsageEntity(
    val macAddress: String,          // 로봇별 구분
    val componentType: Int,
    val totalDurationMillis: Long = 0,
    val totalDistanceMm: Long = 0
)
