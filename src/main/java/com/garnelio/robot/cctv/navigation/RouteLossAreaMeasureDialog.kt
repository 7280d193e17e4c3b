package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 損失區域測量彈窗路由（NavKey）。
 */
@Serializable
data object RouteLossAreaMeasureDialog : NavKey
