/*
 * Serializable request body carrying payout amounts as a list of doubles.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePayoutRequest(
    val payouts: List<Double>
)
