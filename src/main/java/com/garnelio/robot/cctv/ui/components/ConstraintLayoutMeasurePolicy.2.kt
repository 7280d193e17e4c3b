/*
 * Measure policy for a ConstraintLayout that hands measuring to a Measurer2 and placement to
 * ConstraintLayoutPlacement, and both share one map from measurable to placeable. During measure
 * it reads two MutableState values so that writes to them invalidate this measurement;
 * ConstraintLayoutRemeasure flips one of them.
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

internal class ConstraintLayoutMeasurePolicy(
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
        // A fresh map is made on each measure pass; performMeasure fills it and the placement
        // block reads it.
        val placeableMap = mutableMapOf<Measurable, Placeable>()

        // Do not remove, this must be read for accurate composition tracking
        @Suppress("UNUSED_EXPRESSION") contentTracker.value

        val size = measurer.performMeasure(
            constraints, this.layoutDirection, constraintSet, measurables, placeableMap, optimizationLevel )

        // Read the remeasureRequesterState value to drive updates.
        @Suppress("UNUSED_EXPRESSION") remeasureRequesterState.value

        // The layout takes the size reported by performMeasure, and placement is deferred to the
        // placement block.
        return layout(size.width, size.height, placementBlock = ConstraintLayoutPlacement(measurer, measurables, placeableMap))
    }
}
