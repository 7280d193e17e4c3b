package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 主場景路由（NavKey）。
 */
@Serializable
data object RouteMain : NavKey
