/*
 * Carries a custom backlight area as a plain list of integers.
 */
package com.alratia.cctvsdk

data class BacklightCustomConfig(val rect: List<Int>)
