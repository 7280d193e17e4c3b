/*
 * Holds a time of day as hour, minute and second. TimingConfig uses it for its bounds.
 */
package com.alratia.cctvsdk

data class TimeConfig(val hour: Int, val min: Int, val second: Int)
