/*
 * Serializable name-and-sid pair; decoding requires both fields, since neither has a default.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val name: String,
    val sid: String
)
