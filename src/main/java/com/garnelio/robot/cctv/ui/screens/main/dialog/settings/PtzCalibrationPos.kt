/*
 * Names four PTZ calibration positions, each with an integer code from 1 to 4.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

enum class PtzCalibrationPos(val code: Int) {
    RotationZero(1), PitchZero(2), PitchUpLimit(3), PitchDownLimit(4),
}
