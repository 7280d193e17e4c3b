package com.garnelio.robot.cctv.data.local.entity

/**
 * updatedAt takes the construction time in milliseconds; copy() keeps the old value unless given.
 */
data class AccountEntity(
    val sid: String,
    val name: String,
    val apiKey: String,
    val permission: String = "",
    val created: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val email: String? = null
)
