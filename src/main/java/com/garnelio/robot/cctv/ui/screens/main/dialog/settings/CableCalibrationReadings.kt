/*
 * Negative readings show "--"; angles otherwise get a degree sign.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

fun formatDrumTorque(value: Int): String = if (value >= 0) "$value" else "--"

fun formatDrumLiftAngle(value: Float): String = if (value >= 0f) "$value°" else "--"
