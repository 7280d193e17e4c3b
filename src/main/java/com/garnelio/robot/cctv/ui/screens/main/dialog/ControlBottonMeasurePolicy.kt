/*
 * Measures and places the children of a ConstraintLayout by handing them to a Measurer2 with a
 * fixed constraint set and optimization level. Two MutableState values are read only to register
 * this measure pass as their reader, so writes to them trigger remeasurement.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

class ControlBottonMeasurePolicy(private val contentTracker : MutableState<Unit>,
                                         private val measurer: Measurer2,
                                         private val constraintSet :ConstraintSetForInlineDsl,
                                         private val optimizationLevel : Int,
                                         private val remeasureRequesterState : MutableState<Unit>)
    : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Filled by performMeasure and read back by performLayout, so both calls must receive this
        // same map.
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Read so that content changes trigger a remeasure.
        contentTracker.value


        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel
        )

        // Read so that remeasure requests are observed.
        remeasureRequesterState.value

        // The layout takes the size computed by the measurer; placement happens later, inside this
        // block.
        return layout(size.width, size.height) {

            measurer.performLayout(
                this,
                measurables,
                placeables
            )
        }
    }

}
