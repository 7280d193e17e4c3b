/*
 * Room loads an inspection row together with every media row whose inspectionId matches its id,
 * and the helpers split that list into standalone pictures and videos with their children. Each
 * video is matched by scanning the whole list once more.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class InspectionWithMedia(
    @Embedded val inspection: InspectionEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "inspectionId"
    )
    val mediaList: List<MediaEntity>
) {
    /**
     * Get standalone pictures (IMAGE type with no parent)
     */
    fun getStandalonePictures(): List<MediaEntity> =
        mediaList.filter { it.type == MediaType.IMAGE && it.parentId == null }

    /**
     * Get videos grouped with their child snapshots
     */
    fun getVideosWithSnapshots(): List<Pair<MediaEntity, List<MediaEntity>>> {
        val videos = mediaList.filter { it.type == MediaType.VIDEO }
        return videos.map { video ->
            val snapshots = mediaList.filter { it.parentId == video.id }
            Pair(video, snapshots)
        }
    }
}
