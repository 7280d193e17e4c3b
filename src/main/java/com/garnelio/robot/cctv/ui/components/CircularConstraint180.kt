/*
 * Constrains an element onto a circle of radius 100 dp around the given center reference, at angle
 * 180, straight below it.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CircularConstraint180(private val center: ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.circular(center, 180f, 100.dp)
    }
}
