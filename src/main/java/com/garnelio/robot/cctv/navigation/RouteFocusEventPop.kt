package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

/**
 * 對焦事件彈窗路由。
 */
@Serializable
data object RouteFocusEventPop : PopupRoute
