/*
 * Wraps a single level value for a camera setting that has only a level.
 */
package com.alratia.cctvsdk

data class LevelConfig(val level: Int)
