/*
 * Constrains an element onto a circle of radius 100 dp around the given center reference, at angle
 * 270, to its left.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CircularConstraint270(private val center: ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.circular(center, 270f, 100.dp)
    }
}
