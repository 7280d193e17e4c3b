/*
 * Popup key with an Int disType defaulting to 0, so an equal disType on top makes navigate skip
 * it.
 */
package com.garnelio.robot.cctv.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RouteDistancePopup(val disType: Int = 0) : PopupRoute
