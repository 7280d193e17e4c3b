package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * **수위 측정** 다이얼로그의 내비게이션 키.
 */
@Serializable
data object RouteWaterLevelMeasureDialog : NavKey
