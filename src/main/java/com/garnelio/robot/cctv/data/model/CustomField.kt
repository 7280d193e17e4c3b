/*
 * Holds an optional description, label and value, all defaulting to null, for kotlinx
 * serialization.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * Without SerialName, the serialized keys are the capitalized property names exactly.
 */
@Serializable
data class CustomField(
    val Description: String? = null,
    val Label: String? = null,
    val Value: String? = null
)
