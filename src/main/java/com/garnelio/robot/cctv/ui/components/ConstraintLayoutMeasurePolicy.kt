/*
 * Measures and places ConstraintLayout children by delegating to Measurer2: performMeasure
 * computes the size and fills the placeables map, then the layout block passes that same map to
 * performLayout. Reading contentTracker and remeasureRequesterState means a write to either one
 * reruns this measure, whether it comes from the content lambda or the invalidate lambda.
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

class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Filled by performMeasure and read by performLayout, so both must use this one map.
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Reading the states subscribes this measurement to their changes.
        contentTracker.value
        val size = measurer.performMeasure(constraints, layoutDirection, constraintSet, measurables, placeables, optimizationLevel)
        remeasureRequesterState.value
        return layout(size.width, size.height) {
            with(measurer) { performLayout(measurables, placeables) }
        }
    }
}
