/*
 * Flips remeasureRequesterState and marks the constraint set dirty; because
 * ConstraintLayoutMeasurePolicy reads that Boolean while measuring, each call forces a fresh
 * measurement.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

class ConstraintLayoutInvalidateLambda(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty = true
    }
}
