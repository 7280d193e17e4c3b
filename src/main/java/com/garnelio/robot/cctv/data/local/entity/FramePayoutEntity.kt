package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.garnelio.robot.cctv.data.local.converter.CrawlerConverters

/**
 * mediaId is both the primary key and a foreign key, so each media has at most one payout row, and
 * deleting its media removes it.
 */
@Entity(
    tableName = "frame_payouts",
    foreignKeys = [
        ForeignKey(
            entity = MediaEntity::class,
            parentColumns = ["id"],
            childColumns = ["mediaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("mediaId")]
)
data class FramePayoutEntity(
    @PrimaryKey
    val mediaId: Long,

    val inspectionId: Long,

    @TypeConverters(CrawlerConverters::class)
    val payoutsMm: FloatArray,

    val frameCount: Int,
    val createdAt: Long = System.currentTimeMillis()
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FramePayoutEntity) return false
        // createdAt is compared too, so entities built at different moments with the same payouts
        // are not equal.
        return mediaId == other.mediaId &&
            inspectionId == other.inspectionId &&
            frameCount == other.frameCount &&
            createdAt == other.createdAt &&
            payoutsMm.contentEquals(other.payoutsMm)
    }

    /**
     * Uses the same fields as equals, with contentHashCode matching contentEquals, so equal
     * entities hash equal.
     */
    override fun hashCode(): Int {
        var result = mediaId.hashCode()
        result = 31 * result + inspectionId.hashCode()
        result = 31 * result + payoutsMm.contentHashCode()
        result = 31 * result + frameCount
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
