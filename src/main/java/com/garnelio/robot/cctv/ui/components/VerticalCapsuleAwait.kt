/*
 * Suspends until observed capsule progress comes within tolerance of a target, then returns that
 * progress value.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun awaitCapsuleProgressNear(
    latestProgress: State<Float>,
    target: Float,
    seekTolerance: Float
): Float {
    // snapshotFlow emits the current value when collection starts, so progress that is already
    // near returns at once; otherwise the call waits until its coroutine is cancelled.
    return snapshotFlow { latestProgress.value }
        .first { isNearTarget(it, target, seekTolerance) }
}
