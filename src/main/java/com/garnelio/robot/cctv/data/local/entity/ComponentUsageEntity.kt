/*
 * Room table row that accumulates per-robot usage totals, starting from zero.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "component_usage")
data class ComponentUsageEntity(
    @PrimaryKey
    val macAddress: String,          // 로봇별 구분
    val componentType: Int,
    val totalDurationMillis: Long = 0,
    val totalDistanceMm: Long = 0
)
