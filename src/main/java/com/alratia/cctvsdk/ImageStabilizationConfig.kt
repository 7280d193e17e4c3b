/*
 * Holds two integers, a level and a mode, compared by value.
 */
package com.alratia.cctvsdk

data class ImageStabilizationConfig(val levelVal: Int, val mode: Int)
