/*
 * Tests whether progress lies within tolerance of a target, boundary included.
 */
package com.garnelio.robot.cctv.ui.components

import kotlin.math.abs

internal fun isNearTarget(progress: Float, target: Float, seekTolerance: Float): Boolean =
    abs(progress - target) <= seekTolerance
