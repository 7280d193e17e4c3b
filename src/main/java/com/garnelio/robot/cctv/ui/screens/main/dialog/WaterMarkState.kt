/*
 * Holds the dialog's isEdited and bothDised flags, which default to false and true.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

data class WaterMarkState(
    val isEdited: Boolean = false,
    val bothDised: Boolean = true,
)
