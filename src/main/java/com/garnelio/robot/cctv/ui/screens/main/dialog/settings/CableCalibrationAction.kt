/*
 * Action codes passed to the firmware cable torque calibration call.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

enum class CableCalibrationAction(val code: Int) {
    Torque(0x01),
    LeverZero(0x03),
}
