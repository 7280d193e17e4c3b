/*
 * Holds one camera's exposure gain, iris and shutter values with their limits, plus optional
 * low-light settings.
 */
package com.alratia.cctvsdk

data class ExposureConfig(
    val gain: Int,
    val gainLimit: Int,
    val iris: Int,
    val irisMax: Int,
    val irisMin: Int,
    val lowLightLimit: LowLightLimitConfig?,
    val mode: String,
    val shutter: String,
    val shutterMax: String,
    val shutterMin: String
)
