package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

/**
 * Every field, readings included, is held as text ready for display.
 */
private data class ComponentData(
    val name: String,
    val serialNumber: String,
    val temp: String,
    val pressure: String,
    val pressure2: String,
    val totalHr: String,
    val odometer: String,
    val status: String
)
