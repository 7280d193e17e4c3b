/*
 * Immutable pair of an on/off flag and an integer level.
 */
package com.alratia.cctvsdk

data class EnableLevelConfig(
    val enable: Boolean,
    val level: Int,
)
