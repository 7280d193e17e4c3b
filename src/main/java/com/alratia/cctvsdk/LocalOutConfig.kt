/*
 * Holds the type of a camera's local output as a string.
 */
package com.alratia.cctvsdk

data class LocalOutConfig(val type: String)
