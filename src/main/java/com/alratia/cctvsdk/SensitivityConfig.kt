/*
 * Wraps a single integer sensitivity value, and no range is enforced here.
 */
package com.alratia.cctvsdk

data class SensitivityConfig(val sensitivity: Int)
