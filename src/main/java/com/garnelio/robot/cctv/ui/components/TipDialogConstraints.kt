/*
 * Constrains an element to follow the cancel element when a cancel text id is given, or the parent
 * start otherwise, and always to end at the parent end.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class TipDialogConstraints(
    private val cancelText: Int?,
    private val cancel: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            // With no cancel text, the top edge gets no link here.
            if (cancelText != null) {
                top.linkTo(cancel.top)
            }
            start.linkTo(if (cancelText != null) cancel.end else parent.start)
            end.linkTo(parent.end)

        }
    }
}
