/*
 * Request body for creating an inspection. kotlinx serialization maps the snake_case JSON keys
 * onto these properties.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only projectSid and header must be supplied. The defaulted fields appear in the JSON only if the
 * encoder is set to encode defaults.
 */
@Serializable
data class CreateInspectionRequest(
    @SerialName("inspection_type")
    val inspectionType: String = "pacp",
    @SerialName("project_sid")
    val projectSid: String,
    val header: Header,
    @SerialName("custom_fields")
    val customFields: Map<String, CustomField>? = hashMapOf()
)
