/*
 * A shared on/off flag and mode string, used by both the mirror and rotate settings.
 */
package com.alratia.cctvsdk

data class SwitchModeConfig(val enable: Boolean, val mode: String)
