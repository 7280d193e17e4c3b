/*
 * Holds one inspection record, decoded from serialized data, with its account, project, status,
 * ratings, tags and custom fields.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization accepts input that omits any key;
 * snake_case names double as the serialized keys.
 */
@Serializable
data class InspectionResult(
    val account_name: String? = null,
    val account_sid: String? = null,
    val archived: Boolean? = null,
    val custom_fields: CustomFields? = null,
    val header: Header? = null,
    val inspection_type: String? = null,
    val project_name: String? = null,
    val project_sid: String? = null,
    val ratings: Ratings? = null,
    val sid: String? = null,
    val status: String? = null,
    val tags: List<Tag>? = null
)
