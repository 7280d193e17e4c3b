/*
 * Immutable value of seven float measurements, compared by value and copyable through the
 * data-class copy function.
 */
package com.garnelio.robot.pipecrawler.player

internal data class DirectionWatermarkMetrics(
    val width: Float,
    val height: Float,
    val horizontalPadding: Float,
    val verticalPadding: Float,
    val shoulderWidth: Float,
    val tipHeight: Float,
    val textTop: Float,
)
