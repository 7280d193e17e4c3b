package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 媒體 sheet 路由（NavKey）。
 */
@Serializable
data object RouteMediaSheet : NavKey
