/*
 * Serializable account record whose fields all default to empty values, so missing keys still
 * decode.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class AccountResult(
    val created: String = "",
    val name: String = "",
    val permission: String = "",
    val shared_users: List<SharedUser> = emptyList(),
    val sid: String = "",

)
