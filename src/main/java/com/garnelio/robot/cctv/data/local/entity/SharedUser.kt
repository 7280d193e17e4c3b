/*
 * Holds one user record decoded with kotlinx.serialization; each field is optional and stays null
 * when its JSON key is absent.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedUser(
    @SerialName("email") val email: String? = null,
    @SerialName("id") val id: String? = null,
    @SerialName("last_login") val last_login:String? = null
)
