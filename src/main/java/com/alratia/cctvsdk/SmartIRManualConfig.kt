/*
 * Holds the one integer distance level used by SmartIRConfig's manual section.
 */
package com.alratia.cctvsdk

data class SmartIRManualConfig(
    val distanceLevel: Int
)
