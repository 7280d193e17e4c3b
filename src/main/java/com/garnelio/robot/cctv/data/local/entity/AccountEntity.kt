/*
 * Room row in the accounts table, keyed by sid, storing name, apiKey and optional permission,
 * created and email values.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to the construction time in epoch milliseconds; email is nullable but its
 * column declares an empty-string default.
 */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey
    val sid: String,
    val name: String,
    val apiKey: String,
    val permission: String = "",
    val created: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "")
    val email: String? = null
)
