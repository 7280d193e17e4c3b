/*
 * Holds the image's brightness, contrast, hue, saturation and sharpness as plain numbers.
 */
package com.alratia.cctvsdk

data class VideoColorConfig(
    val brightness: Int,
    val contrast: Int,
    val hue: Int,
    val saturation: Int,
    val sharpness: Int
)
