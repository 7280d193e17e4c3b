/*
 * Forces the layout to measure again: it flips a boolean state so readers see a change, then marks
 * the constraint set as dirty.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * 제약 조건 변경 시 강제 재측정을 유발하기 위한 콜백
 */
class ControlBottonRemeasureToggle(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        remeasureRequesterState.value = remeasureRequesterState.value.not()
        constraintSet.setKnownDirty(true)
    }
}
