/*
 * Holds one Room table row per distance count for a video path, with start and finish times,
 * distances and a count.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign it on insert, and both timestamps default to when the object is
 * constructed.
 */
@Entity(tableName = "DistCount")
data class DistCountEntity (
    @PrimaryKey(autoGenerate = true) val id: Long=0,
    val videoPath: String,
    val startTime: Long= System.currentTimeMillis(),
    val sartDis: Float=0f,
    val finishDis: Float=0f,
    val finishTime: Long= System.currentTimeMillis(),
    val countDis: Long=0,
)
