/*
 * Groups a camera's image settings into one immutable value class, and every section is nullable,
 * so a single instance may carry only some of them.
 */
package com.alratia.cctvsdk

data class RoadwayConfig(
    val dayAndNight: DayAndNightConfig?,
    val exposure: ExposureConfig?,
    val focus: FocusConfig?,
    val imageEnhancement: ImageEnhancementConfig?,
    val lightRegulation: LightRegulationConfig?,
    val localOut: LocalOutConfig?,
    val mirror: SwitchModeConfig?,
    val palAndNtsc: PalAndNtscConfig?,
    val rotate: SwitchModeConfig?,
    val shadingCorrection: ShadingCorrectionConfig?,
    val videoColor: VideoColorConfig?,
    val videoCorrection: VideoCorrectionConfig?,
    val whiteBalance: WhiteBalanceConfig?
)
