/*
 * Positions an element below the title, or at the parent top when no title string is given,
 * spanning the full parent width.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class TitleLayoutConstraints(
    private val dialogTitle: String?,
    private val title: ConstrainedLayoutReference,
    private val confirmText: Int?,
    private val confirm: ConstrainedLayoutReference,
    private val cancelText: Int?,
    private val cancel: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(cs: ConstrainScope) {
        cs.top.linkTo(if (dialogTitle == null) cs.parent.top else title.bottom)
        cs.start.linkTo(cs.parent.start)
        cs.end.linkTo(cs.parent.end)
        // Confirm's top wins first; with confirmText null and cancelText set it meets cancel's
        // top, and with both null it meets the parent bottom.
        cs.bottom.linkTo(
            if (confirmText != null) confirm.top
            else if (cancelText == null) cs.parent.bottom
            else cancel.top
        )
    }
}
