/*
 * Holds optional ldcPixel and deadpixel settings and a gamma value for video correction.
 */
package com.alratia.cctvsdk

data class VideoCorrectionConfig(
    val ldcPixel: EnableLevelConfig?,
    val deadpixel: EnableLevelConfig?,
    val gamma: Int
)
