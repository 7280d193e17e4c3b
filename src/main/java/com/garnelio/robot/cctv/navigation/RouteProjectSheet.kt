package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 打開特定類型的 project sheet。
 *
 * @property type sheet 類型，預設為 0。
 */
@Serializable
data class RouteProjectSheet(val type: Int = 0) : NavKey
