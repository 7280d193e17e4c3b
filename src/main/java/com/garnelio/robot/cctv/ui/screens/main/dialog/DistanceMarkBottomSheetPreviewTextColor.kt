/*
 * Color-picker callback that writes the picked color into the captured entry's background field
 * only. It leaves the text color unchanged and passes the copy to updateMark.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

class DistanceMarkBottomSheetPreviewTextColor(
    private val model: WaterMarkViewModel,
    private val entry: WaterMarkEntity,
) : (androidx.compose.ui.graphics.Color) -> Unit {
    override fun invoke(color: Color) {
        model.updateMark(
            entry.copy(background = color.toArgb())
        )
    }
}
