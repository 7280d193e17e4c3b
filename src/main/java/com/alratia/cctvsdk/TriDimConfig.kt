/*
 * Holds a spectral level and a temporal level as two plain numbers.
 */
package com.alratia.cctvsdk

data class TriDimConfig(val spectralLevel: Int, val temporalLevel: Int)
