/*
 * Serializable creator reference whose fields are nullable and default to null when absent.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class CreatedBy(
    val email: String?=null,
    val sid: String?=null,

)
