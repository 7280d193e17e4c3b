/*
 * Holds one camera's focus settings as plain strings and numbers.
 */
package com.alratia.cctvsdk

data class FocusConfig(
    val alg: String,
    val initializeLens: Int,
    val minFocusLength: String,
    val mode: String,
    val ratioLimit: Int,
    val ratioShow: Int,
    val sensitivity: String
)
