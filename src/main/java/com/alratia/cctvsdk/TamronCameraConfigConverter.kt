/*
 * Converts the settings' 0-100 percentages and shutter indices into the camera's raw codes, and
 * fills a CameraConfigInfo from a raw inquiry snapshot. Going from percent to code truncates.
 * Going from code to percent rounds to the nearest whole percent.
 */
package com.alratia.cctvsdk

/**
 * Percent and index values of the settings to the Tamron VISCA codes, and back.
 */
object TamronCameraConfigConverter {
    private const val WB_GAIN_MAX = 0xFF
    private const val GAIN_MAX = 0x0F
    private const val IRIS_MAX = 0x11

    /** Shutter codes for the indices of CamControlTl's shutter list (1/25 s up). */
    private val shutterCodes = intArrayOf(
        0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
        0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19
    )

    /**
     * Out-of-range percentages are clamped first, so 150 acts as 100. For example, 50 gives 50 *
     * 255 / 100 = 127.
     */
    fun whiteBalanceGainPercentToTamronCode(percent: Int) = percent.coerceIn(0, 100) * WB_GAIN_MAX / 100
    fun exposureGainPercentToTamronCode(percent: Int) = percent.coerceIn(0, 100) * GAIN_MAX / 100
    fun irisPercentToTamronCode(percent: Int) = percent.coerceIn(0, 100) * IRIS_MAX / 100
    /**
     * Indices past either end are clamped, so -3 gives the first code and 99 the last.
     */
    fun shutterIndexToTamronCode(index: Int) = shutterCodes[index.coerceIn(0, shutterCodes.lastIndex)]

    fun fillCameraConfigInfo(raw: TamronHttpViscaClient.CameraConfigRawState, info: CameraConfigInfo) {
        info.wbModel = if (raw.whiteBalanceMode == 0) 0 else 1
        // Adding half the maximum before dividing rounds the result. For example, code 127 gives
        // (12700 + 127) / 255 = 50.
        info.wbRed = (raw.redGain * 100 + WB_GAIN_MAX / 2) / WB_GAIN_MAX
        info.wbBlue = (raw.blueGain * 100 + WB_GAIN_MAX / 2) / WB_GAIN_MAX
        info.expMode = if (raw.aeMode == 0) 0 else 1
        info.gain = (raw.gain * 100 + GAIN_MAX / 2) / GAIN_MAX
        info.iris = (raw.iris * 100 + IRIS_MAX / 2) / IRIS_MAX
        // A code not in the list makes indexOf return -1, which is clamped to index 0.
        info.shutter = shutterCodes.indexOf(raw.shutter).coerceAtLeast(0)
        // Only raw value 2 counts as digital zoom on. Any other reply gives 0.
        info.digitalZoom = if (raw.digitalZoom == 2) 1 else 0
    }
}
