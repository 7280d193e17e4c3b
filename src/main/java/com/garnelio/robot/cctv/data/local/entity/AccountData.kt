/*
 * One page of AccountResult items; absent fields decode to count 0, limit 30, offset 0 and no
 * results.
 */
package com.garnelio.robot.cctv.data.local.entity

import kotlinx.serialization.Serializable

@Serializable
data class AccountData(
    val count: Int = 0,
    val limit: Int = 30,
    val offset: Int = 0,
    val results: List<AccountResult> = emptyList()
)
