/*
 * Serializable wrapper that holds a list of inspection results together with count, limit and
 * offset integers.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionsData(
    val count: Int,
    val limit: Int,
    val offset: Int,
    val results: List<InspectionResult>,
)
