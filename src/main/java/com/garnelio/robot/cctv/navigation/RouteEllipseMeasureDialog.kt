/*
 * Argument-free destination key that clearPopups keeps because it is only a NavKey.
 */
package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object RouteEllipseMeasureDialog : NavKey
