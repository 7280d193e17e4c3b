/*
 * Captures a cloned snapshot of the layout scope's constraints on each call, seeding the start and
 * end states once, then sending later snapshots through the channel.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdate(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())
        // trySend does not suspend, so invoke returns at once; until both states hold a set, end
        // takes the same snapshot as start.
        if (start.value != null && end.value != null) {
            channel.trySend(rawConstraintSet)
        } else {
            start.value = rawConstraintSet
            end.value = start.value
        }
    }
}
