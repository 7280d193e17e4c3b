/*
 * Groups four optional sub-configs, any of which may be null, with one required integer.
 */
package com.alratia.cctvsdk

data class LightRegulationConfig(
    val backlight: BacklightConfig?,
    val hlc: EnableLevelConfig?,
    val industrialStrobe: IndustrialStrobeConfig?,
    val lightLevel: Int,
    val wideDynamic: LevelModeConfig?,
)
