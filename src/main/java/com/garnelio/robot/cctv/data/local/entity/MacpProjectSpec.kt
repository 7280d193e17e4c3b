/*
 * A serializable pair of name and sid, encoded with kotlinx.serialization.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class MacpProjectSpec(
    val name: String,
    val sid: String
)
