/*
 * Serializable holder of ProjectResult entries plus count, limit and offset integers.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class ProjectData(
    val count: Int,
    val limit: Int,
    val offset: Int,
    val results: List<ProjectResult>
)
