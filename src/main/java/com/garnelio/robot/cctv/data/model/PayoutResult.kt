package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * Reply to the payout update; its fields are not read.
 */
@Serializable
class PayoutResult
