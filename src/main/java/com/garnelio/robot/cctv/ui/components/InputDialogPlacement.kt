/*
 * Places the dialog's children by passing the measurables and their recorded placeables to
 * measurer.performLayout, so it depends on a prior measure pass having filled placeableMap.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

/** Lambda that places the previously measured layout (used for [MeasurePolicy]) */
internal class InputDialogPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: LinkedHashMap<Measurable, Placeable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            measurer.performLayout(this, measurables, placeableMap)
        }
    }
}
