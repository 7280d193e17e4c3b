/*
 * Holds a project name and sid as a serializable pair of strings.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class PacpProjectSpec(
    val name: String,
    val sid: String
)
