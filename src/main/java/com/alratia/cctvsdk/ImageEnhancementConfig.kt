/*
 * Groups one camera's optional dehaze, denoise, heat-wave and stabilization image settings.
 */
package com.alratia.cctvsdk

data class ImageEnhancementConfig(
    val dehaze: EnableLevelModeConfig?,
    val denoise: DenoiseConfig?,
    val heatWave: EnableLevelConfig?,
    val imageStabilization: ImageStabilizationConfig?
)
