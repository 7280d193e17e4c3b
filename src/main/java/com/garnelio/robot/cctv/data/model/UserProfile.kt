/*
 * Serializable user profile whose snake_case property names are the JSON keys as written, with
 * every field required and non-null.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val created: String,
    val email: String,
    val first_name: String,
    val is_active: Boolean,
    val last_name: String,
    val sid: String,
    val username: String
)
