/*
 * Defines the Room table of telemetry samples, each tied to a media row by foreign key, so
 * deleting that media row also deletes its samples. The index on mediaId, inspectionId and the
 * composite mediaId plus offsetMs index serve lookups by video, by inspection, and ordered time
 * scans within one video.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 与视频对齐的 IMU 遥测样本。
 *
 * - `mediaId`     : 所属视频
 * - `offsetMs`    : 相对于视频开始时间的偏移（毫秒）
 * - `triggerReason`: 采样原因：0=距离触发 1=角度触发 2=心跳
 */
@Entity(
    tableName = "telemetry_samples",
    foreignKeys = [
        ForeignKey(
            entity = MediaEntity::class,
            parentColumns = ["id"],
            childColumns = ["mediaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("mediaId"), Index("inspectionId"), Index("mediaId", "offsetMs")]
)
data class TelemetrySampleEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val mediaId: Long,
    val inspectionId: Long,

    val offsetMs: Long,

    val cableDistanceMm: Float,
    val pitchDeg: Float,
    val rollDeg: Float,

    @ColumnInfo(defaultValue = "0")
    val triggerReason: Int,

    @ColumnInfo(defaultValue = "0")
    val wallClockMs: Long = 0L,
) {
    companion object {
        /**
         * triggerReason stores one of these codes; its SQL column default of 0 makes rows written
         * without a value read as TRIGGER_DISTANCE.
         */
        const val TRIGGER_DISTANCE  = 0
        const val TRIGGER_ANGLE     = 1
        const val TRIGGER_HEARTBEAT = 2
    }
}
