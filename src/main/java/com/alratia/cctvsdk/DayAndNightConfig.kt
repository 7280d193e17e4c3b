/*
 * Day and night settings, where mode is required and each sub-configuration may be null.
 */
package com.alratia.cctvsdk

data class DayAndNightConfig(
    val alarm: AlarmConfig?,
    val auto: SensitivityConfig?,
    val mode: String,
    val photosensitive: SensitivityConfig?,
    val smartIR: SmartIRConfig?,
    val timing: TimingConfig?
)
