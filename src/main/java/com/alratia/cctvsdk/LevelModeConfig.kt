/*
 * Pairs an integer level with a mode string; equality compares both fields.
 */
package com.alratia.cctvsdk

data class LevelModeConfig(val level: Int, val mode: String)
