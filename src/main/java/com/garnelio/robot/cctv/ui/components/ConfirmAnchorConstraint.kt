/*
 * Constrains a button's start to the parent's start, and its end to the parent's end when
 * confirmText is null or to the confirm reference's start otherwise.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ConfirmAnchorConstraint(
    private val confirmText: Int?,
    private val confirm: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(nextButton: ConstrainScope) {
        nextButton.start.linkTo(nextButton.parent.start)
        nextButton.end.linkTo(when (confirmText){
            null -> nextButton.parent.end
            else -> confirm.start
        })
    }
}
