/*
 * Stages of the measurement flow, set by CrackMeasureState.
 */
package com.garnelio.robot.cctv.ui.components

internal enum class CrackMeasureStep {
    WAITING_LASER,
    WAITING_CRACK,
    RESULT
}
