/*
 * Room table row for one saved Wi-Fi network, keyed by SSID so each SSID is stored once.
 */
package com.garnelio.robot.cctv.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class WifiEntity(
    @PrimaryKey
    val ssid: String,
    val password: String? = "12345678",
    val type: String = "WPA",
    val ip: String? = null,
    val deviceType: String? = null,
)
