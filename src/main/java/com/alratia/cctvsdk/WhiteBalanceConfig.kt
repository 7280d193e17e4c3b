/*
 * Holds the white balance mode as a string and, optionally, its custom values.
 */
package com.alratia.cctvsdk

data class WhiteBalanceConfig(val mode: String, val custom: WhiteBalanceCustomConfig?)
