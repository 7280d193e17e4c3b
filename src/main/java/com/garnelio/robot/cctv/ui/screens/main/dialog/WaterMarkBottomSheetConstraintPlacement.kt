/*
 * Placement function that hands already measured children and their placeables to the constraint
 * measurer, which positions them within the given placement scope.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

private class WaterMarkBottomSheetConstraintPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        measurer.performLayout(scope, measurables, placeableMap)
    }
}
