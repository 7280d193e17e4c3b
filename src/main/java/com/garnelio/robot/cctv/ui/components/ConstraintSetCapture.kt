/*
 * Snapshots the layout's current constraints on each call; the first snapshot seeds both the start
 * and end states, and every later one is sent through the channel.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class ConstraintSetCapture(

    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit
{
    override fun invoke() {
        // Cloning the container keeps the snapshot apart from later changes to the live layout.
        val newState = RawConstraintSet(scope.containerObject.clone())

        if (start.value == null || end.value == null) {
            start.value = newState
            end.value = start.value
        } else {
            // trySend does not suspend, so this works from a plain non-coroutine callback.
            channel.trySend(newState)
        }
    }

}
