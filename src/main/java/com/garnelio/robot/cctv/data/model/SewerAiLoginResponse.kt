/*
 * Login reply body. Every field is optional and defaults to null.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SewerAiLoginResponse(
    val token: String? = null,
    val userId: String? = null,
    val error: String? = null
)
