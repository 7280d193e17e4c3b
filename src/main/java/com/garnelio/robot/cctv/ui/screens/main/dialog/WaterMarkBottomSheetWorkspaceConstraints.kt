/*
 * Constraint block that places a child 5 dp below the workspace reference and aligns its end with
 * the workspace's end. It sets no start or bottom link.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class WaterMarkBottomSheetWorkspaceConstraints(
    private val workspace: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(workspace.bottom, margin = 5.dp)
        scope.end.linkTo(workspace.end)
    }
}
