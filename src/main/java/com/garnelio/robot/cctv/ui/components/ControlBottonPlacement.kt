// Uses ConstraintLayout internals that the library publishes only for its own inlining.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

/**
 * Placement step used as a Placeable.PlacementScope callback. It keeps the measurer, the measured
 * children and their placeables for one pass.
 */
internal class ControlBottonPlacement(
    val measurer: Measurer2,
    val measurables: List<Measurable>,
    val placeableMap: Map<Any, Placeable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is declared inside Measurer2, so it can only be called on the scope within
        // the measurer's context.
        with(measurer) {
            scope.performLayout(measurables, placeableMap)
        }
    }
}
