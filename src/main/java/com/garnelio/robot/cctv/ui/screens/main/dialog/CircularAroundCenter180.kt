/*
 * Places a layout element 100dp from the given center reference at angle 180, directly below it,
 * as angles run clockwise from the top.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CircularAroundCenter180(private val center: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.circular(center, 180f, 100.dp)
    }
}
