package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

/**
 * 頭部旋轉彈窗路由。
 */
@Serializable
data object RouteHeadRotationPop : PopupRoute
