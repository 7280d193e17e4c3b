/*
 * Places a layout element 100dp from the given center reference at angle 270, directly to its
 * left, measured clockwise from the top.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CircularAroundCenter270(private val center: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.circular(center, 270f, 100.dp)
    }
}
