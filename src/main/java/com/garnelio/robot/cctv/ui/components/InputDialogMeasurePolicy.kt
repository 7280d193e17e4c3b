/*
 * Measures the dialog's children through a Measurer2 using the inline constraint set, then returns
 * a layout of the computed size. Placement is delegated to InputDialogPlacement, which gets the
 * same measurer, the same measurables and the placeable map filled during this measurement.
 * Reading contentTracker and remeasureRequesterState inside measure ties this pass to those
 * states, so changes to them can trigger it again.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

/** [MeasurePolicy] for constraint measurement */
internal class InputDialogMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // A new map is made for each pass; performMeasure fills it and placement reads it, and the
        // linked map keeps insertion order.
        val placeableMap = linkedMapOf<Measurable, Placeable>()
        // This value is read only to register the measure pass as a reader of the state.
        contentTracker.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeableMap,
            optimizationLevel,
        )
        remeasureRequesterState.value // Needed to force a remeasure from within MeasureBlocks
        // The layout size comes straight from the measurer's result rather than from the incoming
        // constraints.
        return layout(
            width = size.width,
            height = size.height,
            placementBlock = InputDialogPlacement(measurer, measurables, placeableMap),
        )
    }
}
