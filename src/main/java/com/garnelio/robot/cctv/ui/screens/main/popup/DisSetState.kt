/*
 * Holds a distance setting as a type code and a float value, both zero by default.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

data class DisSetState(
    val disType:Int = 0,
    val disValue:Float = 0f
)
