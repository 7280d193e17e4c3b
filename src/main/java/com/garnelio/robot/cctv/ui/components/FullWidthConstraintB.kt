/*
 * Links both horizontal edges of a reference to the parent's edges, so it is centred horizontally.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.constraintlayout.compose.ConstrainScope

internal object FullWidthConstraintB : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }
}
