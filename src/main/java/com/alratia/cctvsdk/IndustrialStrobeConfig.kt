/*
 * Wraps a single mode string in a value-compared, immutable data holder.
 */
package com.alratia.cctvsdk

data class IndustrialStrobeConfig(val mode: String)
