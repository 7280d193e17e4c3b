/*
 * Color-picker callback that copies the captured entry with the picked color as its text color. It
 * leaves the background and every other field as captured, then calls updateMark.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

class DirectionMarkBottomSheetPreviewColor(
    private val model: WaterMarkViewModel,
    private val entry: WaterMarkEntity,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        model.updateMark(
            entry.copy(textColor = color.toArgb())
        )
    }
}
