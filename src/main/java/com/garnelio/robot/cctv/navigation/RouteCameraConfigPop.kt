/*
 * Argument-free popup key that Navigator.clearPopups removes because it is a PopupRoute.
 */
package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

@Serializable data object RouteCameraConfigPop : PopupRoute
