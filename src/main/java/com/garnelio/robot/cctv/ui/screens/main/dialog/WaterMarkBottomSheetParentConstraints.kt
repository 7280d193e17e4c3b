/*
 * Constraint block that links all four edges of a child to its parent, which centers the child
 * both horizontally and vertically.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.constraintlayout.compose.ConstrainScope

object WaterMarkBottomSheetParentConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        scope.bottom.linkTo(scope.parent.bottom)
    }
}
