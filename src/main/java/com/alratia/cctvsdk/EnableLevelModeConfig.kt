/*
 * Immutable on/off flag, integer level and mode string held together.
 */
package com.alratia.cctvsdk

data class EnableLevelModeConfig(
    val enable: Boolean,
    val level: Int,
    val mode: String,
)
