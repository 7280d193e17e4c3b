/*
 * Pairs an integer level with a mode string, the same shape as LevelModeConfig.
 */
package com.alratia.cctvsdk

data class LowLightLimitConfig(
    val level: Int,
    val mode: String
)
