package com.garnelio.robot.cctv.data.local.entity

/**
 * Omitting password uses a fixed default, but an explicit null stays null.
 */
data class WifiEntity(
    val ssid: String,
    val password: String? = "12345678",
    val type: String = "WPA",
    val ip: String? = null,
    val deviceType: String? = null,
)
