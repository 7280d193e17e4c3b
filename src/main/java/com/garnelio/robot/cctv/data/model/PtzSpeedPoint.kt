/*
 * Serializable zoom level paired with pitch and roll speeds, which default to zero when absent.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PtzSpeedPoint(val zoom: Int, val pitchSpeed: Int = 0, val rollSpeed: Int = 0)
