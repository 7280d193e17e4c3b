/*
 * Action that snapshots the layout scope's current constraints as a RawConstraintSet. The first
 * snapshot seeds both start and end, and later snapshots go to the channel for a consumer.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

class WaterMarkBottomSheetConstraintSetAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val set = RawConstraintSet(scope.containerObject.clone())

        // Until both hold a set, start and end are assigned the same snapshot object.
        if (start.value == null || end.value == null) {
            start.value = set
            end.value = start.value
        } else {
            // trySend does not suspend, and its result is not checked. A set the channel cannot
            // accept is dropped.
            channel.trySend(set)
        }
    }
}
