package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 說明彈窗路由（NavKey）。
 */
@Serializable
data object RouteHelpDialog : NavKey
