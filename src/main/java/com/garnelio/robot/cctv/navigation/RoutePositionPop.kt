package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

/**
 * 位置彈窗路由。
 */
@Serializable
data object RoutePositionPop : PopupRoute
