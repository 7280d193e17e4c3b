/*
 * Places a button 10dp below the content, resting on the parent bottom and starting at the parent
 * start.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConfirmButtonConstraints(
    private val content: ConstrainedLayoutReference,
    private val confirmText: Int?,
    private val confirm: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(cs: ConstrainScope) {
        cs.top.linkTo(content.bottom, margin = 10.dp)
        cs.bottom.linkTo(cs.parent.bottom)
        cs.start.linkTo(cs.parent.start)
        // When a confirm label exists, the end stops at confirm's start so both buttons share the
        // row; otherwise it reaches the parent end.
        cs.end.linkTo(if (confirmText != null) confirm.start else cs.parent.end)
    }
}
