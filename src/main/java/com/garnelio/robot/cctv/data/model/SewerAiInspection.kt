/*
 * Serializable inspection record keyed by id; pipe and date may be null.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SewerAiInspection(
    val id: String,
    val pipeId: String? = null,
    val date: String? = null
)
