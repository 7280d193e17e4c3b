/*
 * Places a layout element on a 100dp circle around the given center reference, at angle 0, which
 * is directly above it.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CircularAroundCenter0(private val center: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.circular(center, 0f, 100.dp)
    }
}
