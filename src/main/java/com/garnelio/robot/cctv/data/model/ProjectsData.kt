/*
 * Holds one serializable page of project results along with its limit and offset values.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsData(
    val limit: Int,
    val offset: Int,
    val results: List<ProjectResult>
)
