/*
 * Project entry from the service. Only status may be absent.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SewerAiProject(
    val id: String,
    val name: String,
    val status: String? = null
)
