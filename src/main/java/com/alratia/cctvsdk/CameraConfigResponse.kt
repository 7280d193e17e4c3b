/*
 * Holds a parsed camera configuration reply; roadway is null when absent.
 */
package com.alratia.cctvsdk

data class CameraConfigResponse(
    val id: Int,
    val session: Long,
    val result: Boolean,
    val scene: String,
    val roadway: RoadwayConfig?
)
