package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

/**
 * 燈光事件彈窗路由。
 */
@Serializable
data object RouteLightEventPop : PopupRoute
