/*
 * Account name paired with its sid, serializable through kotlinx.serialization.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Account(val name: String, val sid: String)
