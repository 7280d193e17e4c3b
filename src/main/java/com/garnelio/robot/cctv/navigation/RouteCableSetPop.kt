package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

// 팝업
@Serializable data object RouteCableSetPop : PopupRoute
