package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * **Watermark setting** 시트의 내비게이션 키.
 */
@Serializable
data object RouteWaterMarkSheet : NavKey
