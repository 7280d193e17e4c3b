/*
 * Three inspection page states; ordinals follow declaration order.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

enum class InspectionPage { DETAIL, CREATE, SEWERAI }
