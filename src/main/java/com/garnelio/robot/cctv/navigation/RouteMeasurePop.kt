package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

/**
 * 測量彈窗路由。
 */
@Serializable
data object RouteMeasurePop : PopupRoute
