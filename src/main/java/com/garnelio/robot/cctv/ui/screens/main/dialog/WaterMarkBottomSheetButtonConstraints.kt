/*
 * ConstraintLayout block that lines up a child's top with the referenced button's top. It places
 * the child's end 20 dp before the button's start, so the child sits beside the button on its
 * start side.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class WaterMarkBottomSheetButtonConstraints(private val button: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(button.top)
        scope.end.linkTo(button.start, 20.dp)
    }
}
