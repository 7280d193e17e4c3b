/*
 * Holds custom white balance values as a list of RGB numbers.
 */
package com.alratia.cctvsdk

data class WhiteBalanceCustomConfig(val rgb: List<Int>)
