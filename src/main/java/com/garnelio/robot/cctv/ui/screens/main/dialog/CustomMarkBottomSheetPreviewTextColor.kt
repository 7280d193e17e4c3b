/*
 * Color-picker callback that makes the picked color the mark's background and replaces the text
 * color only when it would equal that background. It then passes the copy to the view model.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

class CustomMarkBottomSheetPreviewTextColor(
    private val entry: WaterMarkEntity,
    private val model: WaterMarkViewModel,
) : (androidx.compose.ui.graphics.Color) -> Unit {
    override fun invoke(color: Color) {
        val newTextColor = if (entry.textColor == color.toArgb()) {
            //如果颜色一样则打破统一
            if (color.toArgb() == Color.Black.toArgb())
                Color.White.toArgb()
            else
                Color.Black.toArgb()
        } else {
            //保持原有得对比
            entry.textColor
        }
        model.updateMark(
            entry.copy(
                textColor = newTextColor,
                background = color.toArgb()
            )
        )
    }
}
