/*
 * Placement block that passes the placement scope, the measurables and the map filled during the
 * same measure pass to measurer.performLayout.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintLayoutPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: MutableMap<Measurable, Placeable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        measurer.performLayout(
            scope,
            measurables,
            placeableMap
        )
    }
}
