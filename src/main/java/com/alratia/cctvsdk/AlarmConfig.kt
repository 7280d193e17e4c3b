/*
 * Holds an alarm setting as one action type string.
 */
package com.alratia.cctvsdk

data class AlarmConfig(val actionType: String)
