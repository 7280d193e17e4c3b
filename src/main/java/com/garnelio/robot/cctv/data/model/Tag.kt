/*
 * Serializable tag whose snake_case property names are the encoded keys; both fields default to
 * null.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    val display_name: String? = null,
    val sid: String? = null,
)
