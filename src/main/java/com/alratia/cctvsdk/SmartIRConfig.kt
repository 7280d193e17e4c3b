/*
 * Holds the smart IR on/off flag and mode, plus an optional manual section.
 */
package com.alratia.cctvsdk

data class SmartIRConfig(
    val enable: Boolean,
    val mode: String,
    val manual: SmartIRManualConfig?
)
