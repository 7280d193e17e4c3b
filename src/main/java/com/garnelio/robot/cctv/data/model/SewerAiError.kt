/*
 * Serializable error payload; message and code default to empty when absent.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SewerAiError(
    val statusCode: Int,
    val error: String,
    val message: String = "",
    val code: String = ""
)
