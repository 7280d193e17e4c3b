/*
 * Holds one drawn annotation: its tool, color, touch points and optional text label.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class PhotoMark(
    val tool: PhotoTool,
    val color: Color,
    val points: List<Offset>,
    val text: String = ""
)
