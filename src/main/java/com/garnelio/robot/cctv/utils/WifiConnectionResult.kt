/*
 * Outcomes passed to connectWithSpecifier's callback; Connected may carry a null IPv4 address.
 */
package com.garnelio.robot.cctv.utils

sealed interface WifiConnectionResult {

    data class Connected(val ipv4Address: String?) : WifiConnectionResult
    data object Unavailable : WifiConnectionResult

}
