/*
 * A Room row for one media file stored against an inspection, grouped by InspectionWithMedia
 * through inspectionId and parentId.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an inspection removes its media. The foreign-key column is indexed for these lookups.
 */
@Entity(
    tableName = "inspection_media",
    foreignKeys = [
        ForeignKey(
            entity = InspectionEntity::class,
            parentColumns = ["id"],
            childColumns = ["inspectionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["inspectionId"])
    ]
)
/**
 * An id of 0 lets Room generate the key on insert; parentId stays null for top-level media and
 * otherwise holds another row's id, such as the video a snapshot belongs to.
 */
data class MediaEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val inspectionId: Long,
    val path: String,
    val type: MediaType,
    val parentId: Long? = null
)
