/*
 * Holds one flat set of optional descriptive values, as nullable strings, numbers and flags, and
 * converts them to and from serialized form through kotlinx.serialization. Every property defaults
 * to null, so an instance can be built or decoded with any subset of values present.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Header(
    val Additional_Info: String? = null,
    val Certificate_Number: String? = null,
    val City: String? = null,
    val Customer: String? = null,
    val Date_Cleaned: String? = null,
    val Direction: String? = null,
    val Down_Rim_to_Invert: Int? = null,
    val Downstream_MH: String? = null,
    val Flow_Control: String? = null,
    val Height: Double? = null,
    val Inspection_Date: String? = null,
    val Inspection_Status: String? = null,
    val Inspection_Technology_Used_CCTV: Boolean? = null,
    val Inspection_Technology_Used_Laser: Boolean? = null,
    val Inspection_Technology_Used_Other: Boolean? = null,
    val Inspection_Technology_Used_Sidewall: Boolean? = null,
    val Inspection_Technology_Used_Sonar: Boolean? = null,
    val Inspection_Technology_Used_Zoom: Boolean? = null,
    val Inspection_Time: String? = null,
    val IsImperial: Boolean? = null,
    val Length_Surveyed: Double? = null,
    val Lining_Method: String? = null,
    val Location_Code: String? = null,
    val Material: String? = null,
    val Owner: String? = null,
    val PO_Number: String? = null,
    val Purpose: String? = null,
    val Pipe_Segment_Reference: String? = null,
    val Pipe_Use: String? = null,
    val PreCleaning: String? = null,
    val Pressure_Value: Double? = null,
    val Project: String? = null,
    val Reviewed_By: String? = null,
    val Shape: String? = null,
    val Size: Double? = null,
    val Street: String? = null,
    val Surveyed_By: String? = null,
    val Total_Length: Double? = null,
    val Up_Rim_to_Invert: Int? = null,
    val Upstream_MH: String? = null,
    val WorkOrder: String? = null,
    val Weather: String? = null,
    val Width: Double? = null
)
