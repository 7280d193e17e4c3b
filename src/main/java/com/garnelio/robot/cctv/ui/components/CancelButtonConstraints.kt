/*
 * Constrains a button level with the cancel reference and ending at the parent's end edge.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class CancelButtonConstraints(
    private val cancel: ConstrainedLayoutReference,
    private val cancelText: Int?
) : (ConstrainScope) -> Unit {
    override fun invoke(cs: ConstrainScope) {
        cs.top.linkTo(cancel.top)
        // With no cancel label, the start falls back to the parent start, so the button spans the
        // full width.
        cs.start.linkTo(if (cancelText != null) cancel.end else cs.parent.start)
        cs.end.linkTo(cs.parent.end)
    }
}
