/*
 * Builds the SewerAI upload header from a stored inspection and checks its numeric text fields.
 * firstInvalidSewerAiNumericField runs the same parse that toSewerAiHeader applies, so a non-blank
 * value that would turn into a null header field can be found first. Blank text fields become
 * null. Enum-like fields become null unless they appear in the matching SewerAiInspectionContract
 * set.
 */
package com.garnelio.robot.cctv.data.model

import com.garnelio.robot.cctv.data.local.entity.InspectionEntity

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fields are checked in a fixed order, and only the first failure is returned. For example,
 * pipeDia "12 in" gives SIZE even if pressureValue is also bad. Blank fields are never reported.
 */
fun InspectionEntity.firstInvalidSewerAiNumericField(): InvalidInspectionNumericField? = when {
    pipeDia.isNotBlank() && pipeDia.toNonNegativeApiDouble(allowLegacyInchSuffix = true) == null ->
        InvalidInspectionNumericField.SIZE
    pipeWidth.isNotBlank() && pipeWidth.toNonNegativeApiDouble() == null ->
        InvalidInspectionNumericField.WIDTH
    pipeHeight.isNotBlank() && pipeHeight.toNonNegativeApiDouble() == null ->
        InvalidInspectionNumericField.HEIGHT
    pipeLength.isNotBlank() && pipeLength.toNonNegativeApiDouble() == null ->
        InvalidInspectionNumericField.TOTAL_LENGTH
    pressureValue.isNotBlank() && pressureValue.toNonNegativeApiDouble() == null ->
        InvalidInspectionNumericField.PRESSURE_VALUE
    else -> null
}

fun InspectionEntity.toSewerAiHeader(): Header {
    // Date and time are formatted together and then split at the underscore into the yyyy-MM-dd
    // and HH:mm:ss parts. The formatter uses the default time zone.
    val dateTime = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(date)
    return Header(
        Additional_Info = notes.apiText(),
        Certificate_Number = certification.apiText(),
        City = city.apiText(),
        Direction = surveyDir.apiEnum(SewerAiInspectionContract.direction),
        Downstream_MH = downstreamMh.apiText(),
        Flow_Control = flowControl.apiEnum(SewerAiInspectionContract.flowControl),
        Height = pipeHeight.toNonNegativeApiDouble(),
        Inspection_Date = dateTime.substringBefore("_"),
        Inspection_Time = dateTime.substringAfter("_"),
        IsImperial = isImperial,
        Lining_Method = pipeRelining.apiEnum(SewerAiInspectionContract.liningMethod),
        Material = pipeMaterial.apiEnum(SewerAiInspectionContract.material),
        Purpose = surveyReason.apiEnum(SewerAiInspectionContract.purpose),
        Pipe_Use = pipeUse.apiEnum(SewerAiInspectionContract.pipeUse),
        PreCleaning = preCleaning.apiEnum(SewerAiInspectionContract.preCleaning),
        Pressure_Value = pressureValue.toNonNegativeApiDouble(),
        Shape = pipeShape.apiEnum(SewerAiInspectionContract.shape),
        Size = pipeDia.toNonNegativeApiDouble(allowLegacyInchSuffix = true),
        Location_Code = location.apiText(),
        Surveyed_By = surveyedBy.apiText(),
        Total_Length = pipeLength.toNonNegativeApiDouble(),
        Upstream_MH = upstreamMh.apiText(),
        WorkOrder = workOrder.apiText(),
        Weather = weather.apiEnum(SewerAiInspectionContract.weather),
        Width = pipeWidth.toNonNegativeApiDouble()
    )
}

// Optionally strips a trailing inch mark (") before parsing.
fun String?.toNonNegativeApiDouble(allowLegacyInchSuffix: Boolean = false): Double? {
    val text = this?.trim()
        ?.let { if (allowLegacyInchSuffix) it.removeSuffix("\"").trim() else it }
        .orEmpty()
    // Negative values and "NaN" fail the check and yield null. For example, "-3" gives null.
    return text.toDoubleOrNull()?.takeIf { it >= 0.0 }
}

/**
 * Whitespace-only text becomes null. Other text is kept untrimmed.
 */
private fun String.apiText(): String? = takeIf { it.isNotBlank() }

/**
 * The match is exact and case-sensitive. Anything outside the set, including blank, becomes null.
 */
private fun String.apiEnum(allowed: Set<String>): String? = takeIf { it in allowed }
