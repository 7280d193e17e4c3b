/*
 * Constraint block that links a reference's start and end to the parent's start and end, centring
 * it horizontally.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope

internal object FullWidthConstraintA : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
