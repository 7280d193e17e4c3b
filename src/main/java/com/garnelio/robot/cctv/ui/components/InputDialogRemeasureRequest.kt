package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Action that requests a remeasure by toggling [remeasureRequesterState] and marking the constraint set dirty.
 */
internal class InputDialogRemeasureRequest(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        // Flipping the value always yields a change, so the measure block that reads it is
        // invalidated.
        remeasureRequesterState.value = !remeasureRequesterState.value
        // Forces the constraint set to be applied again on that remeasure.
        constraintSet.knownDirty = true
    }
}
