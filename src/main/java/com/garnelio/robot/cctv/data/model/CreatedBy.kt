/*
 * Serializable author record; both email and sid are required when decoding.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatedBy(
    val email: String,
    val sid: String,
)
