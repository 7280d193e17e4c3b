package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// 첫 번째 화면
@Serializable data object RouteFirst : NavKey
