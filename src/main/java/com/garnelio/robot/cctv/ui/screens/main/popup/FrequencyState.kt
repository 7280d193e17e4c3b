/*
 * Holds a frequency selection as an integer type code, zero by default.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

data class FrequencyState(
    val hzType:Int = 0
)
