/*
 * Immutable denoise settings: an enable flag, a mode string and two nullable nested configs.
 */
package com.alratia.cctvsdk

data class DenoiseConfig(
    val enable: Boolean,
    val mode: String,
    val normal: LevelConfig?,
    val triDim: TriDimConfig?,
)
