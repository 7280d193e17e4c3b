/*
 * ConstraintLayout block that lines up a child's top with the cancel reference's top. It puts the
 * child's end 20 dp before the cancel item's start, so the child sits beside it on its start side.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class WaterMarkBottomSheetCancelConstraints(
    private val cancel: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(cancel.top)
        scope.end.linkTo(cancel.start, 20.dp)
    }
}
