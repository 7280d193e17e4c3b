/*
 * Immutable circle value: center cx, cy and radius r, compared by value.
 */
package com.garnelio.robot.cctv.ui.components

data class Circle(val cx: Float, val cy: Float, val r: Float)
