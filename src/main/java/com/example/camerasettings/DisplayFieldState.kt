package com.example.camerasettings

/**
 * State of one display field.
 */
data class DisplayFieldState(
    val label: String,
    val hasParameter: Boolean = false,
    val parameterText: String = "",
    val parameterHint: String = "",
    val hasLogoSelector: Boolean = false,
    val hasPositionControls: Boolean = false,
    val positionH: String = "left",
    val positionV: String = "top",
    val enabled: Boolean = true,
    val extraLabel: String = ""
)
