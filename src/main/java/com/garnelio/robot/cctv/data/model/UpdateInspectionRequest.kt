/*
 * Serializable request body that wraps a single Header value under the key "header".
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInspectionRequest(
    val header: Header,
)
