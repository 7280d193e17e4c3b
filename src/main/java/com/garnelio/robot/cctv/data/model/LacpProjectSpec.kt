/*
 * Serializable pair that holds a project name and its sid string.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LacpProjectSpec(
    val name: String,
    val sid: String,
)
