/*
 * Pairs an integer correction level with a mode string, and neither is validated.
 */
package com.alratia.cctvsdk

data class ShadingCorrectionConfig(
    val correctionLevel: Int,
    val mode: String
)
