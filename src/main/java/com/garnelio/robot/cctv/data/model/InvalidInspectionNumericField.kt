/*
 * Names five numeric inspection fields, from SIZE to PRESSURE_VALUE, as plain enum constants.
 */
package com.garnelio.robot.cctv.data.model

enum class InvalidInspectionNumericField {
    SIZE,
    WIDTH,
    HEIGHT,
    TOTAL_LENGTH,
    PRESSURE_VALUE
}
