/*
 * Snapshots the constraints of a ConstraintLayout scope each time it is invoked. The snapshot goes
 * into a pair of start and end states, or onto a channel, depending on whether both states are
 * already set.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val constraintSet =
            RawConstraintSet(
                scope.containerObject.clone(),
            )
        // The first snapshot seeds both states; later ones are queued on the channel.
        if (start.value == null || end.value == null) {
            start.value = constraintSet
            // End receives the same object as start, so after seeding both states hold one
            // identical snapshot.
            end.value = start.value
        } else {
            // trySend does not suspend, and its result is ignored, so a snapshot the channel
            // refuses is not kept.
            channel.trySend(constraintSet)
        }
    }
}
